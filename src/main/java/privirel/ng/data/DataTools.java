/*
 * Static helpers over folder trees, recording lists and arrays. Folder trees are walked
 * depth-first, parent before children, through getSubFolders. The array helpers copy into a
 * destination array that the caller has already sized, and the lookups return -1 when nothing
 * matches.
 */
package privirel.ng.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

import privirel.model.Utility;
import privirel.ng.data.rapi.Recording;

public class DataTools {
    /**
     * Returns the folder followed by all its descendants in pre-order, or null for a null folder.
     * With clearSubFolders, each visited folder loses its subfolder array once its children have
     * been collected, which leaves a flat list of detached folders.
     */
    public static List<Folder> flattenFolderHierarchy(Folder folder, boolean clearSubFolders)
    {
        if(folder==null) return null;
        ArrayList<Folder> result=new ArrayList<Folder>();
        flattenFolderHierarchy(folder, result, clearSubFolders);
        return result;
    }

    private static void flattenFolderHierarchy(Folder folder, List<Folder> dst, boolean clearSubFolders)
    {
        dst.add(folder);
        Folder[] subFolders=folder.getSubFolders();
        if(subFolders!=null)
        {
            for(int i=0;i<subFolders.length;++i) flattenFolderHierarchy(subFolders[i], dst, clearSubFolders);
        }
        if(clearSubFolders) folder.setSubFolders(null);
    }

    /**
     * True only for a regular folder whose id equals ROOT_ID; a folder with id 0 but another type
     * is excluded.
     */
    public static boolean isRootFolder(Folder folder)
    {
        return folder!=null && isRootFolderId(folder.getId()) && folder.getFolderType()==Folder.REGULAR_FOLDER;
    }

    public static boolean isRootFolderId(Long folderId)
    {
        return Utility.equals(folderId, Folder.ROOT_ID);
    }

    /**
     * Copies every element not equal to element into dst in order, so all equal occurrences are
     * dropped. dst must have room for the kept elements, and any trailing slots of a larger dst
     * are left as they were.
     */
    public static <T> void removeElement(T[] src, T[] dst, T element)
    {
        int dstIndex=0;
        for(int i=0;i<src.length;++i)
        {
            if(!Utility.equals(src[i], element))
            {
                dst[dstIndex++]=src[i];
            }
        }
    }

    /**
     * dst must be exactly one element shorter than src. For example, with src of length 4 and
     * index 1, this copies src[0] into dst[0], then src[2..3] into dst[1..2].
     */
    public static <T> void removeElement(T[] src, T[] dst, int index)
    {
        System.arraycopy(src, 0, dst, 0, index);
        System.arraycopy(src, index + 1, dst, index, dst.length - index);
    }

    /**
     * dst must be one element longer than src, or at least length 1 when src is null; element goes
     * into the slot after the copied ones.
     */
    public static <T> void addElement(T[] src, T[] dst, T element)
    {
        if(src!=null)
        {
            System.arraycopy(src, 0, dst, 0, src.length);
            dst[src.length]=element;
        }
        else
        {
            dst[0]=element;
        }
    }

    /**
     * Sorts in place by raw name, ignoring case. getName(null) skips the localized root name, and
     * any pair with a null name compares as equal.
     */
    public static void sortFoldersByName(Folder[] folders)
    {
        Arrays.sort(folders, new Comparator<Folder>() {
            public int compare(Folder folder0, Folder folder1) {
                String name0 = folder0.getName(null);
                String name1 = folder1.getName(null);
                int result = 0;
                if (name0 != null && name1 != null) {
                    result = name0.compareToIgnoreCase(name1);
                }
                return result;
            }
        });
    }

    public static long[] getIds(Recording[] recordings) {
        List<Recording> list = Arrays.asList(recordings);
        return getIds(list);
    }

    public static long[] getIds(List<Recording> recordings) {
        final int n=recordings.size();
        long[] result=new long[n];
        for(int i=0;i<n;++i)
        {
            Recording recording=recordings.get(i);
            long id=recording.getProgramId();
            result[i]=id;
        }
        return result;
    }

    public static int getRecordingIndexById(long recordingId, List<Recording> recordings) {
        int result = -1;
        int n=recordings.size();
        for(int i=0;i<n;++i)
        {
            if(recordingId==recordings.get(i).getProgramId())
            {
                result=i;
                break;
            }
        }
        return result;
    }

    public static int getFolderIndexById(Long folderId, List<Folder> folders)
    {
        int result=-1;
        for(int i=0;i<folders.size();++i)
        {
            if(Utility.equals(folderId, folders.get(i).getId()))
            {
                result=i;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the path from root to targetFolder, with root on top of the stack and the target at
     * the bottom, or an empty stack when the target is not in the tree.
     */
    public static Stack<Folder> getPathToFolder(Folder root, Folder targetFolder)
    {
        Stack<Folder> result=new Stack<Folder>();
        findFolderPath(targetFolder, root, result);
        return result;
    }

    /**
     * Searches depth-first by id. On a match, the target is pushed first and each ancestor is
     * pushed as the recursion unwinds. For root > A > B with B as the target, the pushes are B, A,
     * root, so popping walks down from the root.
     */
    private static Folder findFolderPath(Folder target, Folder start, Stack<Folder> outputStack)
    {
        Folder result=null;
        if(Utility.equals(start.getId(), target.getId()))
        {
            result=start;
            outputStack.push(start);
        }
        else
        {
            Folder[] subFolders=start.getSubFolders();
            if(subFolders!=null)
            {
                for(int i=0;i<subFolders.length;++i)
                {
                    result=findFolderPath(target, subFolders[i], outputStack);
                    if(result!=null)
                    {
                        outputStack.push(start);
                        break;
                    }
                }
            }
        }
        return result;
    }

}
