package com.sydalia.api.dataloader.inputmanagement.xml;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.inputmanagement.RecordIdHandlerInterface;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.api.sharedutil.utilities.Logger;

import java.util.LinkedList;

/**
 * Tracks the open record elements of an XML file as a stack of name and id pairs. This lets each
 * record get a parent id and a root id, and lets skipping compute how far to read.
 */
public class XmlHierarchyRecordIdsHandler implements Configurable
{
    private LinkedList<XmlRecordIdHandler> openedElementsStack;
    private Object currentRootId;
    private int openedElementDepth;

    private LinkedList<XmlRecordIdHandler> tempOpenedElementsStack;
    private int tempOpenedElementDepth;

    private int depthToJump;

    private static String JUMP_TO_SIBLING = "sibling";
    private static String JUMP_TO_UNCLE = "uncle";
    private static String JUMP_TO_ROOT = "root";

    /**
     * The depth is -1 before the first record of a file, and 0 for a top-level record.
     */
    private static int TOP_DEPTH = 0;
    private static int NO_DEPTH = -1;

    public XmlHierarchyRecordIdsHandler()
    {
        openFile();
    }

    /**
    * Open a new file, reset the stack and the current root id
     */
    public void openFile()
    {
        openedElementsStack = new LinkedList<XmlRecordIdHandler>();

        // The list was just created, so this clear has no effect.
        openedElementsStack.clear();
        currentRootId = null;
        openedElementDepth = NO_DEPTH;
    }

   /**
    * Init the logic interface. Nothing is read from the configuration.
    *
    * @param conf Configuration object
    */
    public void init(Conf conf)
            throws Exception
    {
    }

    /**
    * set depth by calculating Ids and pushing them and the stack with the
    * defined name.
    * The method is called when a record is processed.
     * @param name record name
     * @param record XmlRecordInterface type
    */
    public int setDepth(String name, Record record, RecordIdHandlerInterface recordIdHandler)
    {
        Object parentId;
        Object currentId = null;

        // Initialise the current and parent ids to null.
        if (openedElementDepth == NO_DEPTH) //first time
        {
            // this is the first record in the file so both ids are set to default
            parentId = setDefaultId(recordIdHandler);
            currentRootId = setDefaultId(recordIdHandler);
        }

        // With an empty stack the record is top-level. Its parent id and root id both reset to the
        // handler's default, even in the middle of a file.
        if (openedElementsStack.isEmpty()) // we are at root depth
        {
            openedElementDepth = TOP_DEPTH; // We are at the root depth so set the parent to this depth

            // get the current root id default
            parentId = setDefaultId(recordIdHandler);
            currentRootId = setDefaultId(recordIdHandler);
        }
        else // not at root depth
        {
            // Assumes every earlier setDepth was matched by closeElement. Otherwise the depth
            // drifts away from the stack size.
            openedElementDepth++;

            // get the Id from the stack
            parentId = openedElementsStack.getLast().getId();

            if(currentRootId == null || openedElementDepth == TOP_DEPTH)
            {
                // should not get to this condition here because we have been processing before the first record
                // so currentRootId should have been set
                currentRootId = setDefaultId(recordIdHandler);
            }
            else if (openedElementDepth == TOP_DEPTH + 1 )
            {
                // A record at depth 1 starts a new subtree. Its top-level parent's id becomes the
                // root id for all its descendants.
                currentRootId = parentId;
            }
            // all other cases currentRootId has already been set and does not need to be changed
        }

        if(recordIdHandler != null)
        {
            //is completed or default Id computation should be done according to the xml record's fields
            currentId = recordIdHandler.setIdFields(record, parentId, currentRootId);

            Logger.fine("computed ids for record " + record);
            Logger.fine("ids for compute:: parentId = " + parentId + " currentRootId = " + currentRootId);
        }

        if(currentId == null)
        {
            Logger.fine("pushing null id to " + name + " record ");
        }
        else
        {
            Logger.fine("pushing " + currentId + " id to " + name + " record ");
        }

        //push to the stack the element we read and the id we generated for it
        openedElementsStack.addLast(new XmlRecordIdHandler(name, currentId));

        return openedElementDepth;
    }

    /**
     * Close and element, pop the stack.
     *
     * @param name the name of the element
     */
    public void closeElement(String name)
    {
        // The name is not checked against the top of the stack. An empty stack throws
        // NoSuchElementException.
        openedElementsStack.removeLast();

        openedElementDepth--;
    }

    /**
     * Check whether the stack still holds opened elements
     *
     * @return true if the stack is not empty.
     */
    public boolean elementsProccesed()
    {
        return !openedElementsStack.isEmpty();
    }

    /**
    * Initialize class fields according to the defined jumping method
    * The method is called when jumping by the XmlRecordProcessor
     * @param method of jumping - sibling, uncle or root
    */
    public void startRecordJumping(String method)
    {
        //get depth to jump to according to the method
        depthToJump = getJumpingMethodDepth(method, openedElementDepth);

        //start from current element in the reader
        tempOpenedElementDepth = openedElementDepth;

        if(openedElementsStack == null || openedElementsStack.isEmpty())
        {
            tempOpenedElementsStack = new LinkedList<XmlRecordIdHandler>();
        }
        else
        {
            //get current stack and perform the required operations (read to the end of records' elements throughout the reader)
            //without changing the current stack
            tempOpenedElementsStack = new LinkedList<XmlRecordIdHandler>();
            // Jumping works on a copy, so the real stack and depth remain unchanged while elements
            // are skipped.
            tempOpenedElementsStack.addAll(openedElementsStack);
        }
    }

    /**
    * Remove the last opened element
    * The method is called while jumping after done processing a record's element
    */
    public void endRecordDuringJump()
    {
        if(tempOpenedElementsStack != null && !tempOpenedElementsStack.isEmpty())
        {
            tempOpenedElementsStack.removeLast();

            tempOpenedElementDepth--;
        }
    }

    /**
    * Compute the required depth
    * @param jumpingMethod - jumping method to next record
    * @param depth - depth of the record to jump from
    * @return required depth according to the jumping method
    */
    private int getJumpingMethodDepth(String jumpingMethod, int depth)
    {
        int depthToJump;

        if (jumpingMethod.equals(JUMP_TO_SIBLING))
        {
            depthToJump = depth;
        }
        else if (jumpingMethod.equals(JUMP_TO_UNCLE))
        {
            depthToJump = depth - 1;
        }
        else if (jumpingMethod.equals(JUMP_TO_ROOT))
        {
            depthToJump = TOP_DEPTH;
        }
        else
        {
            depthToJump = TOP_DEPTH;
        }

        return depthToJump;
    }

    /**
     * Check if the record's depth is equal to the depth required jumping method defines
     * @return boolean indicating if the required depth is already obtained
     */
    public boolean isRecordDepth()
    {
        //if none of the record's elements have been read yet
        if(tempOpenedElementsStack.isEmpty())
        {
             // This is called when a new record element opens during a jump. The temporary depth
             // is that element's depth, and reaching depthToJump or shallower means the target
             // record was found.
             tempOpenedElementDepth = TOP_DEPTH;
        }
        else
        {
            tempOpenedElementDepth++;
        }

        // added a stack element, so depth increased to tempOpenedElementDepth + 1
        // but we are still inside the elements of a record so depth is actually not + 1
        // if required depth to jump to is diiferent then it means we are still inside the parent's record
        // so do not add a stack element
        //else create fake temporary element (both id and name are null so we can identify it
        //for easy removal than)
        if(tempOpenedElementDepth <= depthToJump)
        {
            tempOpenedElementsStack.clear();

            return true;
        }
        else
        {
            //create fake element to be added, it will be deleted we reach end of this record's element
            tempOpenedElementsStack.addLast(new XmlRecordIdHandler(null,null));

            return false;
        }
    }

    /**
     * Without a handler every id is null.
     */
    private Object setDefaultId (RecordIdHandlerInterface recordIdHandler)
    {
        if(recordIdHandler == null)
            return null;
        else
            return recordIdHandler.getDefaultId();
    }
}
