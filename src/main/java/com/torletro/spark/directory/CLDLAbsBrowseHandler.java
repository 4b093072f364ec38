/*
 * Composite browse handler that routes requests by object id prefix to sub-handlers registered
 * under a prefix. A root id (null, empty, "0" or this handler's own prefix) is served here: browse
 * lists each sub-handler's root container, while create, destroy, update and search do nothing.
 * Any other id goes to the first sub-handler whose prefix starts the id, has that prefix plus one
 * separator character stripped from arg in place, and is delegated; browse then passes the prefix
 * to the result. uninit tears down every sub-handler and empties the table.
 */
package com.torletro.spark.directory;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;

public abstract class CLDLAbsBrowseHandler implements ICLDLBrowseHandler
{
    /**
     * Serves as this handler's own root id and, when nested, as the key a parent routes by through
     * addSubHandler.
     */
    protected String mIdPrefix = "";
    protected String mName = "";

    ////// Constructor //////
    public CLDLAbsBrowseHandler(String idPrefix, String name)
    {
        mIdPrefix = idPrefix;
        mName = name;
    }

    ////// Implement Interface //////

    private boolean isRootId (String id)
    {
        // The root test used by create, destroy, update and search; browse repeats it inline.
        return id == null || id.length() == 0 || id.equals("0") || id.equals(getPrefix());
    }

    // Simply remove "xxx_prefix"
    private static String getSubId (String id, String prefix)
    {
        // Drops the prefix and the one character after it: prefix "music" with id "music_12" gives
        // "12"; an id of "music" is too short, throws, and gives an empty string.
        String subid = "";

        try {
            subid = id.substring(
                    prefix.length() + "_".length()
            );
        }
        catch(IndexOutOfBoundsException e) {subid = "";}

        return subid;
    }

    @Override
    public CLDLContainer getRootContainer(String parentId)
    {
        // The container id is this handler's prefix, so browsing it later through the parent
        // routes back here as a root id.
        return new CLDLContainer(mIdPrefix, parentId, -1, mName);
    }

    @Override
    public void browse(CLDLBrowseArgument arg, CLDLBrowseResult result)
            throws CLDLException.CLDLNoSuchObjectException
    {
        // Utilize prefix of ID to decide which sub-handler to execute
        if(arg.id == null || arg.id.length() == 0 || arg.id.equals("0") || arg.id.equals(getPrefix())) {
            browseRoot(arg, result);
        } else {
            browseBySubHandler(arg, result);
        }
    }

    @Override
    public void createObject(CLDLBrowseArgument arg, JSONArray mediaIds, CLDLBrowseResult result)
            throws CLDLException.CLDLNoSuchObjectException
    {
        // Utilize prefix of ID to decide which sub-handler to execute
        if(isRootId(arg.id)) {
            createObjectRoot(arg, mediaIds, result);
        } else {
            createObjectBySubHandler(arg, mediaIds, result);
        }
    }

    @Override
    public void destroyObject(CLDLBrowseArgument arg, JSONArray mediaIds, CLDLBrowseResult result)
            throws CLDLException.CLDLNoSuchObjectException
    {
        // Utilize prefix of ID to decide which sub-handler to execute
        if(isRootId(arg.id)) {
            destroyObjectRoot(arg, mediaIds, result);
        } else {
            destroyObjectBySubHandler(arg, mediaIds, result);
        }
    }

    @Override
    public void updateObject(CLDLBrowseArgument arg, String mediaItemName, CLDLBrowseResult result)
            throws CLDLException.CLDLNoSuchObjectException
    {
        // Utilize prefix of ID to decide which sub-handler to execute
        if(isRootId(arg.id)) {
            updateObjectRoot(arg, mediaItemName, result);
        } else {
            updateObjectBySubHandler(arg, mediaItemName, result);
        }
    }

    @Override
    public void search(CLDLBrowseArgument arg, String searchCriteria, CLDLBrowseResult result)
            throws CLDLException.CLDLNoSuchObjectException
    {
        // Utilize prefix of ID to decide which sub-handler to execute
        if(isRootId(arg.id)) {
            searchRoot(arg, searchCriteria, result);
        } else {
            searchBySubHandler(arg, searchCriteria, result);
        }
    }

    ////// Internal function //////

    protected void browseBySubHandler (CLDLBrowseArgument arg, CLDLBrowseResult result)
            throws CLDLException.CLDLNoSuchObjectException
    {
        // Looks up by the current id, which still carries the prefix at this point.
        Map.Entry<String, ICLDLBrowseHandler> entry = getHandlerEntry(arg);
        if(entry == null) {
            throw new CLDLException.CLDLNoSuchObjectException("No Such Object: "+arg.fullId);
        }

        if(arg != null) {
            String prefix = entry.getKey();
            if (prefix != null && prefix.length() > 0) {
                try
                {
                    // arg is changed in place, so after delegation the caller's argument holds the
                    // sub-id; fullId stays as received and is what the error messages report.
                    arg.setId(arg.getId().substring(
                            prefix.length() + "_".length()));
                } catch (IndexOutOfBoundsException e) {arg.setId("");}
            }

            entry.getValue().browse(arg, result);

            if (prefix != null && prefix.length() > 0) {
                // Passes the stripped prefix to result.appendObjectIdPrefix after the sub-handler
                // has filled the result.
                result.appendObjectIdPrefix(prefix);
            }
        }
    }

    @Override
    public UPnPItemInputStream getItemInputStream(CLDLBrowseArgument arg)
    {
        UPnPItemInputStream ret = null;
        Map.Entry<String, ICLDLBrowseHandler> entry = getHandlerEntry(arg);

        // An id that no sub-handler serves gets null, as ICLDLBrowseHandler allows.
        if(arg != null && entry != null) {
            String prefix = entry.getKey();
            if (prefix != null && prefix.length() > 0) {
                try
                {
                    arg.setId(arg.getId().substring(
                            prefix.length() + "_".length()));
                } catch (IndexOutOfBoundsException e) {arg.setId("");}
            }

            // An id no sub-handler serves gives null here, instead of the exception the other
            // routes throw.
            ret = entry.getValue().getItemInputStream(arg);
        }
        return ret;
    }

    /**
     * Returns the first entry, in HashMap iteration order, whose key starts the id; returns null
     * when none does, or when no sub-handler exists. No separator is required after the key.
     */
    protected Map.Entry<String, ICLDLBrowseHandler> getHandlerEntry (CLDLBrowseArgument arg)
    {
        if(mHandlers == null)
            return null;
        Iterator<Map.Entry<String, ICLDLBrowseHandler>> itr = mHandlers.entrySet().iterator();
        while (itr.hasNext())
        {
            Map.Entry<String, ICLDLBrowseHandler> handlerEntry = itr.next();
            // Plain startsWith, so with prefixes "a" and "ab" the id "ab_1" reaches whichever
            // entry iteration meets first.
            if(arg.id.startsWith(handlerEntry.getKey()))
                return handlerEntry;
        }
        return null;
    }

    /**
     * Pages over sub-handlers in HashMap iteration order. With 4 handlers, start 1 and count 2
     * give the 2nd and 3rd. A count of 0 or less means no limit. With no sub-handler the root is
     * empty.
     */
    private void browseRoot (CLDLBrowseArgument arg, CLDLBrowseResult result)
    {
        if(mHandlers == null) {
            result.setTotalMatches(0);
            return;
        }
        // index counts every handler seen and num only the ones added; both are ints compared with
        // the long bounds in arg.
        int index = 0, num = 0;
        Iterator<Map.Entry<String, ICLDLBrowseHandler>> itr = mHandlers.entrySet().iterator();
        while (itr.hasNext())
        {
            Map.Entry<String, ICLDLBrowseHandler> entry = itr.next();

            // Handle startIndex
            if(index++ < arg.startIndex)
                continue;

            // Handle returnCount
            if(arg.returnCount > 0 && (num >= arg.returnCount))
                break;

            result.add( entry.getValue().getRootContainer(arg.getId()) );
            num++;
        }
        // The total counts all sub-handlers, not just the page, so a caller can page further.
        result.setTotalMatches(mHandlers.size());
    }

    ////// Implement functions //////

    public String getPrefix()
    {
        return mIdPrefix;
    }

    private HashMap<String, ICLDLBrowseHandler> mHandlers = null;
    private java.lang.Object mLockHandlers = new Object();

    /**
     * Registers the handler under its own prefix; an existing entry with that prefix is replaced.
     */
    public void addSubHandler(CLDLAbsBrowseHandler handler)
    {
        addSubHandler(handler.getPrefix(), handler);
    }

    public void addSubHandler(String prefix, ICLDLBrowseHandler handler)
    {
        synchronized (mLockHandlers)
        {
            // Only the lazy creation of the map is under mLockHandlers; the put and all reads run
            // outside it.
            if(mHandlers == null)
                mHandlers = new HashMap<String, ICLDLBrowseHandler>();
        }

        mHandlers.put(prefix, handler);
    }

    /**
     * Removing an unknown prefix, or removing before any add, does nothing.
     */
    public void removeSubHandler(String prefix)
    {
        if(mHandlers == null)
            return;

        mHandlers.remove(prefix);
    }

    /**
     * Root-level create leaves result untouched and raises nothing; destroy, update and search at
     * the root behave the same.
     */
    private void createObjectRoot (CLDLBrowseArgument arg, JSONArray mediaIds, CLDLBrowseResult result)
    {
    }

    /**
     * Unlike browse, the stripped prefix is not passed back to the result afterwards.
     */
    private void createObjectBySubHandler (CLDLBrowseArgument arg, JSONArray mediaIds, CLDLBrowseResult result)
            throws CLDLException.CLDLNoSuchObjectException
    {
        Map.Entry<String, ICLDLBrowseHandler> entry = getHandlerEntry(arg);
        if(entry == null) {
            throw new CLDLException.CLDLNoSuchObjectException("No Such Object: "+arg.fullId);
        }

        String prefix = entry.getKey();
        if (prefix != null && prefix.length() > 0) {
            // Same stripping as browseBySubHandler, done through getSubId.
            arg.setId( getSubId(arg.getId(), prefix) );
        }
        entry.getValue().createObject(arg, mediaIds, result);
    }

    private void destroyObjectRoot (CLDLBrowseArgument arg, JSONArray mediaIds, CLDLBrowseResult result)
    {
    }

    private void destroyObjectBySubHandler (CLDLBrowseArgument arg, JSONArray mediaIds, CLDLBrowseResult result)
            throws CLDLException.CLDLNoSuchObjectException
    {
        Map.Entry<String, ICLDLBrowseHandler> entry = getHandlerEntry(arg);
        if(entry == null) {
            throw new CLDLException.CLDLNoSuchObjectException("No Such Object: "+arg.fullId);
        }

        String prefix = entry.getKey();
        if (prefix != null && prefix.length() > 0) {
            arg.setId( getSubId(arg.getId(), prefix) );
        }
        entry.getValue().destroyObject(arg, mediaIds, result);
    }

    private void updateObjectRoot (CLDLBrowseArgument arg, String mediaItemName, CLDLBrowseResult result)
    {
    }

    private void updateObjectBySubHandler (CLDLBrowseArgument arg, String mediaItemName, CLDLBrowseResult result)
            throws CLDLException.CLDLNoSuchObjectException
    {
        Map.Entry<String, ICLDLBrowseHandler> entry = getHandlerEntry(arg);
        if(entry == null) {
            throw new CLDLException.CLDLNoSuchObjectException("No Such Object: "+arg.fullId);
        }

        String prefix = entry.getKey();
        if (prefix != null && prefix.length() > 0) {
            arg.setId( getSubId(arg.getId(), prefix) );
        }
        entry.getValue().updateObject(arg, mediaItemName, result);
    }

    private void searchRoot (CLDLBrowseArgument arg, String searchCriteria, CLDLBrowseResult result)
    {
    }

    private void searchBySubHandler (CLDLBrowseArgument arg, String searchCriteria, CLDLBrowseResult result)
            throws CLDLException.CLDLNoSuchObjectException
    {
        Map.Entry<String, ICLDLBrowseHandler> entry = getHandlerEntry(arg);
        if(entry == null) {
            throw new CLDLException.CLDLNoSuchObjectException("No Such Object: "+arg.fullId);
        }

        String prefix = entry.getKey();
        if (prefix != null && prefix.length() > 0) {
            arg.setId( getSubId(arg.getId(), prefix) );
        }
        entry.getValue().search(arg, searchCriteria, result);
    }

    @Override
    public void uninit()
    {
        // Calls uninit on each sub-handler, which recurses down through nested composite handlers,
        // before dropping them.
        if(mHandlers != null) {
            Collection<ICLDLBrowseHandler> values = mHandlers.values();
            Iterator<ICLDLBrowseHandler> itr = values.iterator();
            while (itr.hasNext()) {
                ICLDLBrowseHandler handler = itr.next();
                handler.uninit();
            }
            mHandlers.clear();
        }
        // After this, root browse reports zero matches and any non-root id throws no-such-object
        // until handlers are added again.
        mHandlers = null;
    }
}
