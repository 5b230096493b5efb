/*
 * Clears the cached tree for the caller's session by removing the object stored under the
 * TreeNodeRoot class key; nothing is added to the response.
 */
package com.sydalia.infra.applications.requests.choose;

import com.sydalia.infra.tree.core.TreeNodeRoot;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.session.Session;

import java.io.InputStream;

import org.jdom.Element;

public class RequestRefreshCache implements InterfaceRequestXml {
   public static final String REQUEST_CODE = "refresh-cache";

   @Override
   public InputStream getReturnedStream() throws Throwable {
      return null;
   }

   @Override
   public void doWork(Element request, Element response) throws Throwable {
      Session session = GuiApi.getSession(request);
      // Removal is by class key, so whatever TreeNodeRoot this session held is dropped, and later
      // lookups in the session no longer find it.
      session.removeSessionObject(TreeNodeRoot.class);
   }
}
