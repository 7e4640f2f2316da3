package oracle.ifs.protocols.email.server;

import java.io.IOException;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Vector;

import oracle.ifs.common.IfsException;
import oracle.ifs.common.ObjectReferenceAttributeValue;
import oracle.ifs.common.RandomAccessContentInterface;
import oracle.ifs.protocols.email.beans.BodyPart;
import oracle.ifs.server.OperationState;
import oracle.ifs.server.S_ContentObject;
import oracle.ifs.server.S_LibraryObject;
import oracle.ifs.server.S_LibraryObjectData;
import oracle.ifs.server.S_LibraryObjectDefinition;
import oracle.ifs.server.S_LibrarySession;
import oracle.ifs.server.S_Media;
import oracle.ifs.server.S_MediaTextBlob;
import oracle.ifs.server.S_TieContentObject;

import sun.io.MalformedInputException;

/**
 * This class handles the content objects for the documents of class RFC822MESSAGE.
 */
public class S_Rfc822ContentObject extends S_TieContentObject
{

    /**
     * Construct an S_Rfc822ContentObject object.
     */
    protected S_Rfc822ContentObject(S_LibrarySession session, S_LibraryObjectData objdata)
    throws IfsException
    {
         super(session, objdata);
    }

    /**
     * Construct an S_Rfc822ContentObject object.
     */
    protected S_Rfc822ContentObject(S_LibrarySession session, Long classId)
    throws IfsException
    {
         super(session, classId);
    }

    /**
     * This overrides a method required for some email protocol processing.
     * The read-by flag is left untouched while the override flag is set.
     */
    protected void setReadByUserNoCheck(
        boolean hasread,
        S_LibraryObject refObj)
        throws IfsException
    {
        // While the override flag is set the read-by state is left unchanged, so rebuilding the
        // index does not mark the message as read.
        if (!m_CheesyOverrideFlag)
        {
            super.setReadByUserNoCheck(hasread, refObj);
        }
    }
    
    /**
     * This overrides a method required for some email protocol processing.
     * The content access check is skipped while the override flag is set.
     */
    public void verifyCanGetContent(S_ContentObject co)
        throws IfsException
    {
        // The superclass check runs only when the flag is clear; extendedPostCommon sets it only
        // around the index rebuild.
        if (!m_CheesyOverrideFlag)
        {
            super.verifyCanGetContent(co);
        }
    }

    /**
     * There is nothing we want to do other than to allow the superclass to
     * perform extended processing.  This method simply provides visibility
     * to the method.
     */
    protected void extendedPreInsert(OperationState os, S_LibraryObjectDefinition def)
            throws IfsException
    {
        super.extendedPreInsert(os, def);
    }

    /**
     * This overrides a method from our superclass.  The purpose is to establish
     * whether or not we have appropriate MediaTextBlob, and, if so, rebuild
     * the indexed content from the readers of the BodyPart child(ren).
     */
    protected void extendedPostInsert(OperationState os, S_LibraryObjectDefinition def)
            throws IfsException
    {
        super.extendedPostInsert(os, def);
        // Runs after the superclass has finished, so the content and body part reference are
        // already in the definition.
        extendedPostCommon(def);
    }

    /**
     * This overrides a method from our superclass.  The purpose is to establish
     * whether or not we have appropriate MediaTextBlob, and, if so, rebuild
     * the indexed content from the readers of the BodyPart child(ren).
     */
    protected void extendedPostUpdate(OperationState os, S_LibraryObjectDefinition def)
            throws IfsException
    {
        super.extendedPostUpdate(os, def);
        extendedPostCommon(def);
    }
    
    /**
     * Establishes whether or not we have appropriate MediaTextBlob, and, if so,
     * rebuilds the indexed content from the readers of the BodyPart child(ren).
     * 
     * This is the code common to extendedPostInsert and extendedPostUpdate.
     */
    private void extendedPostCommon(S_LibraryObjectDefinition def)
        throws IfsException
    {
        try
        {
            // The flag is cleared in the finally block, so an IfsException or IOException here
            // cannot leave the access checks switched off.
            m_CheesyOverrideFlag = true;
            
            // Set by S_Rfc822Message.process() while the message is parsed; without it no indexed
            // content is set.
            ObjectReferenceAttributeValue bpOra =
                    (ObjectReferenceAttributeValue)def.getReferenceAttribute("BODYPARTREFERENCE");
            S_Media media = validateMedia(def);
            // Only text blob media get indexed content; any other media is left as it is.
            if (media instanceof S_MediaTextBlob)
            {
                Long id = getContentId();
                Vector readerVector = new Vector();
                RandomAccessContentInterface raci =
                        this.getRandomAccessContent(false, this);
    
                if (null != bpOra)
                {
                    BodyPart bp = (BodyPart)bpOra.getValue();
                    // Fills readerVector with the readers to index; their text is then read as one
                    // stream through MultiReaderReader.
                    bp.getIndexableReaders(readerVector, raci);
                    ((S_MediaTextBlob)media).setIndexedContent(
                        id, new MultiReaderReader(this, readerVector), null);
                }
            }
        }
        catch (IOException ioex)
        {
            // Problems in maintaining the indexed content.
            // This is not fatal.
        }
        finally
        {
            m_CheesyOverrideFlag = false;
        }
    }
    
    /**
     * This is a Reader implementation that simply accesses an Enumeration over
     * Readers.  If it is supplied with an empty Vector, read() returns -1
     * right away, making it look like no data.
     */
    static class MultiReaderReader extends Reader
    {
        Enumeration readerEnum_;
        Reader currentReader_;
 
        private final S_Rfc822ContentObject owner;

        MultiReaderReader(S_Rfc822ContentObject owner, Vector readers)
        {
            this.owner = owner;
            readerEnum_ = readers.elements();
            // Starts on the first reader at once; with an empty Vector there is none and read()
            // returns -1.
            currentReader_ =
                readerEnum_.hasMoreElements()
                    ? (Reader)readerEnum_.nextElement() : null;
        }

        /**
         * Read with immediate moving through enum list as a reader gets
         * empty.  Note that if there is a MalformedInputException, we just
         * treat that as if we got the end of file, so that an entire message
         * is not lost because of a 'bad character' in it.
         */
        public int read(char[] cbuf, int off, int len) throws IOException
        {
            int result;
            
            if (null == currentReader_)
            {
                result = -1;
            }
            else
            {
                result = 0;
                int tmpResult;
                // Keeps reading across reader boundaries until len is used up or no readers
                // remain. Example: with len 10, a first reader giving 4 chars and then -1, and a
                // second giving 6, one call returns 10.
                while (len > 0 && null != currentReader_)
                {
                    try
                    {
                        tmpResult = currentReader_.read(cbuf, off, len);
                    }
                    catch (MalformedInputException miex)
                    {
                        // Treat a bad character as the end of this reader.
                        tmpResult = -1;
                    }
                    if (tmpResult == -1)
                    {
                        currentReader_.close();
                        currentReader_ =
                            readerEnum_.hasMoreElements()
                                ? (Reader)readerEnum_.nextElement() : null;
                        // Counts as zero chars, so the end of one reader does not change off, len
                        // or result.
                        tmpResult = 0;
                    }
                    result += tmpResult;
                    off += tmpResult;
                    len -= tmpResult;
                }
            }
            // Nothing read for a positive len means every reader has ended.
            return (result == 0 && len > 0) ? -1 : result;
        }

        public void close() throws IOException
        {
            // Closes the current reader and every one not yet reached, so no reader is left open.
            while (null != currentReader_)
            {
                currentReader_.close();
                currentReader_ =
                    readerEnum_.hasMoreElements()
                        ? (Reader)readerEnum_.nextElement() : null;
            }
        }
    }


    // While the indexed content is rebuilt, the normal read-by and content
    // access checks must not get in the way, so we flag a 'soft override'.
    private boolean m_CheesyOverrideFlag;
}
