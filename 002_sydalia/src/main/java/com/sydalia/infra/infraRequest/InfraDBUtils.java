package com.sydalia.infra.infraRequest;

import com.sydalia.infra.db.InfraQueriesBuilder;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.retriever.MetaDataBuilder;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.roles.core.users.User;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Infra DB utilities of the infra requests: the login reply and the queries it runs.
 */
public class InfraDBUtils extends DBUtils
{
    public static Logger logger = LogService.loadLoggerUniqueComponent("com.sydalia.infra.infraRequest", "IN", "FP", null);

    /**
     * The infra predefined queries file of the login queries
     */
    private static final String QUERIES_FILE = "in_login.xml";

    /**
     * Logs in the user named by the request's username child.
     */
    public static Document login(Element request) throws PssInternalException
    {
        // JDOM's getChildText gives null when the request has no username child.
        return login(Users.loadUserByName(request.getChildText("username"), true));
    }

    /**
     * Builds the login reply of the user: error code 0, the user's id and name, and the login map.
     */
    public static Document login(User user) throws PssInternalException
    {
        Element login = new Element("login");
        // Error code 0 comes first in the reply, ahead of the user's id, the user's name and the
        // login map.
        login.addContent(getErrorElement("0"));
        login.addContent(new Element("USER_ID").setText(String.valueOf(user.getKey())));
        login.addContent(new Element("USER_NAME").setText(user.getName()));
        // The login map is filled into a new login-map element, which is appended last.
        Element loginMap = LoginMap.getInstance().getLoginMap(new Element("login-map"));
        login.addContent(loginMap);
        return new Document(login);
    }

    /**
     * Runs the named infra query of the login queries file and returns its result as is.
     */
    public static Document executeQuery(String queryName, Parameters parameters) throws PssInternalException
    {
        // A new builder is made for every call. Parameters may be null, in which case no
        // parameters are passed to the query.
        InfraQueriesBuilder queriesBuilder = new InfraQueriesBuilder("main", false);
        queriesBuilder.addPredefinedInfra("in", queryName, null, null, QUERIES_FILE, new MetaDataBuilder(),
                parameters == null ? null : parameters.getJre14Parameters(), null);
        return queriesBuilder.runRequestInFocal();
    }

    /**
     * Builds the error element of the exception's message: its code and text.
     */
    public static Element getErrorElement(PssInternalException ex)
    {
        // The code is the code of the exception's UI message, turned into text, and the text is
        // the exception's message.
        return getErrorElement(String.valueOf(ex.getUiMessage().getCode()), ex.getMessage());
    }
}
