package com.sydalia.shared.util.sync.DataProvider;

import com.sydalia.shared.util.controller.verify.TaskParameters;
import com.sydalia.shared.util.exception.PssInternalException;

import java.sql.Timestamp;

/**
 * The source and destination of a table synchronization, handled together: both open, commit,
 * cancel and clean up their transactions at once.
 */
public class DbAccessMgr {
   private SrcDbAccessInterface m_src;
   private DstDbAccessInterface m_dst;

   public DbAccessMgr(SrcDbAccessInterface src, DstDbAccessInterface dst) {
      m_src = src;
      m_dst = dst;
   }

   public SrcDbAccessInterface getSrc() {
      return m_src;
   }

   public DstDbAccessInterface getDst() {
      return m_dst;
   }

   public boolean isValid() {
      return m_src.isValid() && m_dst.isValid();
   }

   /**
    * @return whether either side depends on other tasks
    */
   public boolean setDependencies(TaskParameters taskParameters) {
      // Both sides are asked before combining, so the destination sets its dependencies even when
      // the source already answers true.
      boolean src = m_src.setDependencies(taskParameters);
      boolean dst = m_dst.setDependencies(taskParameters);
      return src || dst;
   }

   /**
    * Source opens first. When the destination fails to open, the source transaction is already
    * open.
    */
   public void openTransaction() throws PssInternalException {
      m_src.openTransaction();
      m_dst.openTransaction();
   }

   /**
    * Destination commits first. If its commit throws, the source is not committed.
    */
   public void commitTransaction() throws PssInternalException {
      m_dst.commitTransaction();
      m_src.commitTransaction();
   }

   /**
    * Cancels both; the destination is cancelled even when the source fails to.
    */
   public void cancelTransaction() throws PssInternalException {
      // If both sides throw, the destination's exception is the one that propagates.
      try {
         m_src.cancelTransaction();
      } finally {
         m_dst.cancelTransaction();
      }
   }

   /**
    * Cleans both; the destination is cleaned even when the source fails to.
    */
   public void cleanup() throws PssInternalException {
      // As in cancelTransaction, a destination failure replaces a source failure.
      try {
         m_src.cleanup();
      } finally {
         m_dst.cleanup();
      }
   }

   public Timestamp getSrcMaxUpdateTime() throws PssInternalException {
      return m_src.getSrcMaxUpdateTime();
   }

   public Timestamp getDstMaxUpdateTime() throws PssInternalException {
      return m_dst.getDstMaxUpdateTime();
   }
}
