/*
 * Loads a default registry tree from an XML file under the defaults folder and writes it into
 * QuickRegistry for a given proxy, keeping values that are already there. setToRegistry first
 * turns the path into its proxy-specific form. It then merges the existing tree at that path into
 * the loaded data. Finally it stores the merged tree under the parent path and syncs it to the
 * proxy. The merge changes the loaded tree in place, so a second setToRegistry call on the same
 * instance starts from the already merged data.
 */
package com.sydalia.infra.setup.core.registry;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.registry.sync.RegistryProxySpecificFiles;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.registry.RegistryElement;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class RegistryDefaultFile
{
    public static String DEFAULTS_FOLDER = "products/i3fp/install/defaults/";
    private RegistryElement m_data;

    public RegistryDefaultFile(String pathUnderDefaultsFolder) throws PssInternalException
    {
        String path = DEFAULTS_FOLDER + pathUnderDefaultsFolder;
        try
        {
            InputStream in;
            // The source of the stream depends on the machine kind. Either way the stream is
            // parsed, and any failure is wrapped in an InfraException that names the path.
            if (new SiteConfigParms().isI3fpMachine())
            {
                in = new EnhancedFile(path).getInputStream();
            }
            else
            {
                in = new FilesHandler().getFileInputStream(path);
            }
            m_data = new RegistryElement(new XmlBuilder(in).getRoot());
        }
        catch (Exception e)
        {
            throw new InfraException(e, "unable to get defaults file " + path);
        }
    }
    
    public void setToRegistry(String registryPath, DbProxy proxy) throws PssInternalException
    {
        registryPath = RegistryProxySpecificFiles.changeToSpecificPath(registryPath, proxy);
        mergeWithOldData(registryPath);
        updateData(registryPath, proxy);
    }

    private void updateData(String registryPath, DbProxy proxy) throws PssInternalException
    {
        // The trailing slash is dropped so that the last segment is a name. E.g. a/b/c/ gives
        // parent a/b and name c, the loaded root is renamed to c, and the tree is set under a/b.
        if (registryPath.endsWith("/"))
        {
            registryPath = registryPath.substring(0, registryPath.length() - 1);
        }
        int lastSlash = registryPath.lastIndexOf('/');
        String pathStart = registryPath.substring(0, lastSlash);
        String lastElement = registryPath.substring(lastSlash + 1);
        m_data.setName(lastElement);
        QuickRegistry.setTree(pathStart, m_data);
        QuickRegistryFileSync.syncFileToProxyByPath(registryPath, proxy.getId(), false);
    }

    private void mergeWithOldData(String registryPath) throws PssInternalException
    {
        Element oldData;
        try
        {
            // Any PssInternalException from this lookup is treated as there being no old data, and
            // the defaults are then written exactly as loaded.
            oldData = QuickRegistry.getTree(registryPath);
        }
        catch (PssInternalException e)
        {
            return;
        }
        mergeWithOldData(m_data, oldData);
    }

    private void mergeWithOldData(Element newData, Element oldData) throws PssInternalException
    {
        List<?> oldChildrenList = oldData.getChildren();
        
        // When both sides are leaves and the trimmed texts differ, the old text replaces the
        // default, so an existing registry value wins. The new element ends up with the trimmed
        // old text.
        if (oldChildrenList.size() == 0 && newData.getChildren().size() == 0)
        {
            String newText = newData.getText().trim();
            String oldText = oldData.getText().trim();
            if (!newText.equals(oldText))
            {
                newData.setText(oldText);
            }
            return;
        }

        // An old child with no same-named new child is detached from the old list before being
        // added, since a JDOM element can have only one parent. This carries registry-only entries
        // into the result. A child that exists only in the new data keeps its default. getChild
        // returns the first match, so old siblings that share a name all merge into the first new
        // one.
        Iterator<?> children = oldChildrenList.iterator();
        while (children.hasNext())
        {
            Element oldChild = (Element)children.next();
            Element newChild = newData.getChild(oldChild.getName());
            if (newChild == null)
            {
                children.remove();
                newData.addContent(oldChild);
            }
            else
            {
                mergeWithOldData(newChild, oldChild);
            }
        }
    }
    
}
