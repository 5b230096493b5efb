/*
 * Collects the installers of one setup run and drives them through their phases. The list is built
 * by addInstaller, addInstallers and filter, where an InstallerProcessOnce already present is not
 * added again. prepare walks the list in its current order, while dumpToLog, invoke and rollback
 * first sort it in place by priority. Because the sort changes the stored list, later calls and
 * getInstallers callers see the sorted order.
 */
package com.sydalia.infra.setup.core.installers;

import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.shared.util.collection.EnhancedListIterator;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * a class that holds a list of installers.
 */
public class Installers {

    /**
     * getInstallers returns this list itself, so changes made by the caller affect this object.
     */
    private LinkedList<InstallerProcess> m_installers = new LinkedList<InstallerProcess>();

    /**
     * adding a single installer into the list. installer once are added only
     * once.
     * 
     * @param installer
     */
    public void addInstaller(final InstallerProcess installer) {

        // running installOnce installers only once.
        if (installer instanceof InstallerProcessOnce) {
            // The duplicate check, which uses equals, applies only to InstallerProcessOnce; any
            // other installer can be added more than once.
            if (m_installers.contains(installer)) {
                return;
            }
        }

        m_installers.add(installer);
    }

    /**
     * adding multiple installers into the list
     * @param installers
     */
    public void addInstallers(final Installers installers) {
        // A null argument adds nothing.
        if (installers == null) {
            return;
        }

        Iterator <InstallerProcess> ite = installers.m_installers.iterator();
        while (ite.hasNext()) {
            InstallerProcess installer = ite.next();
            addInstaller(installer);
        }
    }

    /**
     * dump list of components into trace log
     */
    public void dumpToLog() throws PssInternalException {
        String description = "";
        // Sorting here reorders the stored list as a side effect of logging.
        Collections.sort(m_installers);

        Iterator <InstallerProcess> ite = m_installers.iterator();
        while (ite.hasNext()) {
            InstallerProcess installer = ite.next();

            description += installer.toString() + "\n";
        }
        SetupLogger.trace("installers are:\n" + description);
    }

    /**
     * invoke components in process
     * 
     * @throws PssInternalException
     */
    public void invoke() throws PssInternalException {

        // Collections.sort is stable, so installers with equal priority keep the order they were
        // added in.
        Collections.sort(m_installers);

        Iterator <InstallerProcess> ite = m_installers.iterator();
        while (ite.hasNext()) {
            InstallerProcess installer = ite.next();

            installer.invoke();
        }
    }
    
    public void rollback() throws PssInternalException {

        // Sorting again gives the same priority order invoke used, as long as priorities have not
        // changed.
        Collections.sort(m_installers);

        EnhancedListIterator <InstallerProcess> ite = 
            new EnhancedListIterator<InstallerProcess>(m_installers, false);
        while (ite.hasNext()) {
            InstallerProcess installer = ite.next();

            // Installers whose invoke never began return at once, so only steps that were started
            // do rollback work.
            installer.rollback();
        }
    }

    /**
     * prepare installers for required progress calculation
     * 
     * @throws PssInternalException
     */
    public void prepare() throws PssInternalException {
        // Not sorted: each installer adds its estimate in the order it was added.
        Iterator <InstallerProcess> ite = m_installers.iterator();
        while (ite.hasNext()) {
            InstallerProcess installer = ite.next();

            installer.prepare();
        }
    }

    /**
     * filter installers based on their installer class.
     * 
     * @param installersToExclude list of installers to exclusde
     * @return
     * @throws PssInternalException
     */
    public Installers 
    filter(final LinkedList<Class<? extends InstallerProcess>> installersToExclude) 
    throws PssInternalException {
        // A null filter returns this same object, not a copy.
        if (installersToExclude == null) {
            // no filter.
            return this;
        }
        
        // creating new 
        Installers filteredInstallers = new Installers();
        
        // The result is built through addInstaller, so InstallerProcessOnce duplicates are also
        // dropped.
        Iterator <InstallerProcess> ite = m_installers.iterator();
        while (ite.hasNext()) {
            InstallerProcess installer = ite.next();
            boolean addInstaller = true;

            Iterator <Class<? extends InstallerProcess>> iteExclude = installersToExclude.iterator();
            while (iteExclude.hasNext()) {
                Class<? extends InstallerProcess> exlude = iteExclude.next();
                // isInstance also matches subclasses, so excluding a base class removes every
                // installer derived from it.
                if (exlude.isInstance(installer)) {
                    addInstaller = false;
                }
            }
            
            if (addInstaller) {
                filteredInstallers.addInstaller(installer);
            }
        }
        return filteredInstallers;
    }

    public LinkedList<InstallerProcess> getInstallers() throws PssInternalException {
        return m_installers;
    }
}
