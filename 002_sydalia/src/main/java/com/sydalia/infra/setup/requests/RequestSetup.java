/*
 * Runs a simple setup job from a request's parameters and returns its action items. handleSetup
 * announces a combined progress total, builds the parameters and runs SetupProcess.produceAndRun
 * under a setup sub-component. It then adds the action items to the response twice, once in the
 * GUI form and once as raw XML. doWork calls it without a GuiApi, so no progress object or session
 * is involved on that path.
 */
package com.sydalia.infra.setup.requests;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.ParametersXml;
import com.sydalia.infra.setup.core.EntryActionItems;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.requests.progress.GuiApiProgressSubComponent;
import com.sydalia.shared.util.requests.progress.Progress;

import java.io.InputStream;

import org.jdom.Element;

public class RequestSetup implements InterfaceRequestXml
{
  public static final String REQUEST_TYPE  = "simple-setup";
  private static final int PROGRESS_COLLECTION = 100000;
  
  private static final int PROGRESS_SETUP      = 900000;

  public void doWork(Element request, Element response) throws Throwable  
  {
    handleSetup(null, request, response);
  }
  
  
  public InputStream getReturnedStream() throws Throwable
  {
    return null;
  }
  
  public static void handleSetup(GuiApi guiApi, Element request, Element response) throws PssInternalException
  {
    MainThread.setMainThread(true);
    
    // The total is 100000 for collection plus 900000 for setup, 1000000 units in all, matching the
    // sizes of the two sub-components created below.
    GuiApiProgress.updateProgress(guiApi, new Progress(PROGRESS_COLLECTION+PROGRESS_SETUP, "setup and collection"));
    
    //
    // produce the parameters of the setup job
    //
    GuiApiProgressSubComponent subComponent = new GuiApiProgressSubComponent(guiApi, PROGRESS_COLLECTION, "collection");
    Parameters setupParameters = ParametersXml.produce(request);
    
    
    //
    // run setup
    //
    subComponent = new GuiApiProgressSubComponent(guiApi, PROGRESS_SETUP, "setup");
    
    // login-user-id is optional. When it is absent the setup runs with a null user id, and a
    // non-numeric value throws NumberFormatException from the Integer constructor.
    String userIdString = request.getChildText("login-user-id");
    Integer userId = null;
    
    if (userIdString != null)
    {
      userId = new Integer(userIdString);
    }
    
    SetupProcess process = SetupProcess.produceAndRun(setupParameters, subComponent, userId, false);
    
    //
    // transfer the results between the request and the response
    // and keep the action items in the session
    //
    ActionItems items = process.getActionItems();
    
    EntryActionItems.addActionItemsForGuiInResponse(items, response);
    
    // Action items are saved to the session only when a GuiApi is present, and doWork always
    // passes null.
    if (guiApi != null)
    {
      items.saveToSession(guiApi);
    }
    
    response.addContent(items.toXml(null));
    
    GuiApiProgress.updateProgressCompleted(guiApi);
  }
 
}
