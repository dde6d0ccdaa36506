package com.huawei.communicate.impl.proxy;

import com.huawei.communicate.util.storage.SuperMap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Management for those special NEs to process, not all the NE must in the table
 */
public final class SpecialNeTable
{

    private static SuperMap<Integer, Character> table = new SuperMap<Integer, Character>();
    
    private static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    
    private SpecialNeTable()
    {
        
    }
    
    /**
     * add the NE ID to the table with corresponding process ID
     * @param neID the NE ID which need to be added to the table
     * @param processID the process ID which the NE belongs to
     */
    public static void put(int neID, char processID)
    {
        lock.writeLock().lock();
        try {
            table.put(neID, processID);
        } finally {
            lock.writeLock().unlock();
        }
    }
    
    /**
     * add the NE ID list to the table with corresponding process ID
     * @param neIDList the NE ID list which need to be added to the table
     * @param processID the process ID which the NE belongs to
     */
    public static void put(List<Integer> neIDList, char processID)
    {
        lock.writeLock().lock();
        try {
            for (int i = 0; i < neIDList.size(); i++) {
                table.put(neIDList.get(i), processID);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }
    
    /**
     * clear all the NE IDs' information in the table
     */
    public static void clear()
    {
        lock.writeLock().lock();
        try {
            table.clear();
        } finally {
            lock.writeLock().unlock();
        }
    }
    
    /**
     * get the process information by the NE ID
     * @param neID the NE ID needed to query
     * @return the process ID which the NE belongs to
     */
    public static List<Character> getProcessesByNeID(int neID)
    {
        lock.readLock().lock();
        List<Character> result = table.getValuesByKey(neID);
        lock.readLock().unlock();
        return result;
    }
    
    /**
     * get all the NE IDs needed by the process by the process ID
     * @param processID the process ID which the NE belongs to
     * @return the NE IDs which belong to the process
     */
    public static List<Integer> getSupportedNeID(char processID)
    {
        lock.readLock().lock();
        List<Integer> result = table.getKeysByValue(processID);
        lock.readLock().unlock();
        return result;
    }
    
    /**
     * remove the NE ID from table
     * @param neID the NE ID to remove
     */
    public static void remove(int neID)
    {
        ArrayList<Integer> neIDList = new ArrayList<Integer>();
        neIDList.add(neID);
        remove(neIDList);
    }
    
    /**
     * remove the NE ID from table
     * @param neIDList the NE ID list information
     */
    public static void remove(List<Integer> neIDList)
    {
        lock.writeLock().lock();
        try {
            for (int i = 0; i < neIDList.size(); i++) {
                List<Character> list = table.getValuesByKey(neIDList.get(i));
                if (list.size() > 1) {
                    for (int j = 0; j < list.size(); j++) {
                        table.remove(neIDList.get(i));
                    }
                } else {
                    table.remove(neIDList.get(i));
                }
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

}
