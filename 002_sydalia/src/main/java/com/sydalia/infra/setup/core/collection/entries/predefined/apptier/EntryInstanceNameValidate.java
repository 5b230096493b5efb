package com.sydalia.infra.setup.core.collection.entries.predefined.apptier;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

import java.util.ArrayList;
import java.util.List;

public abstract class EntryInstanceNameValidate extends CollectionEntryNoResponse
{
  /**
   * Also used as the UI message for an invalid instance name by default.
   */
  public static final int ERROR_INVALID_INSTANCE_NAME=17659;

  public EntryInstanceNameValidate(SetupProcess process) throws PssInternalException{
    super(process);
    addScope("instance-name");
  }
  protected CollectionEntryPriority getPriority() throws PssInternalException
  {
    return CollectionEntryPriority.SYNTAX;
  }
  protected void execute() throws PssInternalException
  {
    String  instanceName = getParameters().getParameterValue("instance-name", true);

    validateInstanceName(instanceName,getUiValidationErrorMessage(),getValidSpecialChars());
  }

  /**
   * Cluster names allow only letters, digits, '_', '-' and '.'; they may be at most 100 characters
   * and must not start with '-'. Example: "a-b.c" passes, "-ab" and "ab." fail.
   */
  public static void validateClusterName(String clusterName) throws PssInternalException
  {
    List<Character> specialCharacters = new ArrayList<Character>();
    specialCharacters.add('_');
    specialCharacters.add('-');
    specialCharacters.add('.');
    // isValidBasic runs first, so an empty name fails before the length and prefix tests.
    if (!(isValidBasic(clusterName) && isValidChars(clusterName, specialCharacters)) ||
        (clusterName.length()>100)||(clusterName.startsWith("-"))
        )
    {
      // error

      InfraException exp= new InfraException(null,"invalid cluster name");
      exp.setErrorNumber(17735);
      throw exp;
    }

  }

  /**
   * With a null special character list any character is allowed, but the basic rules and the 255
   * length limit still apply.
   */
  public static void validateInstanceName(String instanceName, UiMessage validationUiMessage,List<Character> validSpecialCharacters) throws PssInternalException
  {
    if (!(isValidBasic(instanceName) && isValidChars(instanceName,validSpecialCharacters)))
    {
      //error
      throw new InfraException(validationUiMessage);
    }

    //verify the instance name length
    Parameters validParams= new Parameters();
    validParams.setParameter("instance-name",instanceName);
    validParams.validateLength("instance-name",true,255);

  }

  /**
   * Rejects an empty name, a trailing '.', any single quote and any "..". For example "a..b"
   * fails.
   */
  private static boolean isValidBasic(String instanceName)  {
    if (instanceName.length()==0) return false; // zero size
    if (instanceName.endsWith(".")) return false; // end  with '.'
    if (instanceName.indexOf("'")!=-1) return false; // ' in name
    if (instanceName.indexOf("..")!=-1) return false; // '..' char in name
    return true;
  }


  /**
   * override to return a different ui message (by default, ui message for invalid instance name)
   * @return the ui validation error message in case of error
   */
  protected UiMessage getUiValidationErrorMessage()
  {
    return new UiMessage(ERROR_INVALID_INSTANCE_NAME);
  }


  /**
   * return true if the character is a valid english letter char
   * @param c the char
   * @return true if the character is a valid english letter char
   */
  public static boolean isLetter(char c)
  {
    // ASCII letters only; accented letters are rejected.
    return ((c<='z' && c>='a') || (c<='Z' && c>='A'));
  }



  /**
   * return true if the char is a digit
   * @param c the character
   * @return true if the char is a digit
   */
  public static boolean isDigit(char c)
  {
    // ASCII digits only.
    return (c<='9' && c>='0');
  }

  /**
   * return true if the char is a special char
   * @param c the character
   * @return true if the char is a special char
   */
  private static boolean isSpecial(char c,List<Character> validSpecialCharacters)
  {
    //validate the char is a part the special character list
    return (validSpecialCharacters.indexOf(c)!=-1);
  }

  private static boolean isValidChars(String strVal,List<Character> validSpecialCharacters) throws PssInternalException
  {
    char currentChar;
    for (int i=0;i<strVal.length();i++)
    {
      currentChar=strVal.charAt(i) ;
      if (!validChar(currentChar,validSpecialCharacters)) return false;
    }
    return true;
  }


  private static boolean validChar(char c,List<Character> validSpecialCharacters)
  {
    //check if the char is a valid letter
    if (isLetter(c)) return true;

    //check if the char is a valid digit
    if (isDigit(c)) return true;

    //allow all special characters
    if (validSpecialCharacters==null) return true;

    //check if the char is a valid special character
    return isSpecial(c,validSpecialCharacters);
  }



  /**
   * return the characters which are allow to append to the instance name
   * @return the characters which are allow to append to the instance name
   */
  protected List<Character> getValidSpecialChars()
  {
    //initialise the array list
    List<Character> validSpecialCharacters= new ArrayList<Character>();
    // default allow to append _ - . and backslash to the instance name
    validSpecialCharacters.add('_');
    validSpecialCharacters.add('-');
    validSpecialCharacters.add('.');
    // Backslash is allowed too, unlike in cluster names.
    validSpecialCharacters.add('\\');
    return validSpecialCharacters;
  }

}
