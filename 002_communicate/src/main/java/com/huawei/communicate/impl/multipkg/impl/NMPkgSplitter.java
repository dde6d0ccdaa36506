/*
 * Splits a request aimed at network elements into sub-requests, one per EM process that owns the
 * targeted elements. The list constructor reads each element's NEID (directly from a Number, or by
 * reflection along a dotted field path), groups the elements by the EM ID that CommonUtil returns,
 * and finds the element data's byte offset inside the serialized request. getSubRequestlst then
 * returns one cloned request per EM group, or a single request when there is one element or a lone
 * NEID was given. neObjList is shared state: building parallel sub-requests clears and refills it
 * for each group.
 */
package com.huawei.communicate.impl.multipkg.impl;

import com.huawei.communicate.multipkg.MultiPkgRequest;
import com.huawei.communicate.multipkg.PkgSplitterAdapter;
import com.huawei.communicate.util.CommonUtil;
import com.huawei.communicate.util.asn.AsnCoder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.commustru.fstru.FStruException;
import net.commustru.fstru.FStruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Multi instruction segmentation known instruction set adapter
 */
public class NMPkgSplitter extends PkgSplitterAdapter
{
    /**
     * Default field name read from each element structure when the constructor gets a null name.
     */
    private static final String STARDAND_NEID = "neID";
    
    /**
     * Separator for a nested field path such as "a.b", which getNEID follows one segment per
     * recursion level.
     */
    private static final String POINT = ".";
    
    private static final Logger LOGGER = LoggerFactory.getLogger(NMPkgSplitter.class);
    
    private List<Object> neObjList;
    
    private String neIDName = STARDAND_NEID;
    
    private int cmdStrategy;
    
    private FStruct request;
    
    /**
     * Current segment of the dotted field path during a getNEID recursion; reset to 0 when each
     * call ends.
     */
    private int index = 0;
    
    /**
     * EM ID to element-list grouping, built once in the list constructor; it stays null in the
     * single-NEID constructor, whose requests never reach the grouping code.
     */
    private Map<String, List<Object>> emInfoMap = null;
    
    /**
     * Byte position of the serialized element list within the serialized request; stays 0 if
     * serialization fails.
     */
    private int neDataOffset = 0;
    
    private boolean bSingleNeid = false;
    
    private int neid;

    /**
     * initialization method
     * @param neObjList NE operation class structure
     * @param neIDName network element ID
     * @param cmdStrategy instruction priority policy
     * @param request instruction content
     */
    public NMPkgSplitter(List<?> neObjList, String neIDName, int cmdStrategy, FStruct request)
    {
        super();
        // A null name keeps the default, so getNEID always has a field name to look up.
        if (null != neIDName){
            this.neIDName = neIDName;
        }
        this.cmdStrategy = cmdStrategy;
        this.neObjList = (List<Object>) neObjList;
        this.request = request;
        // The grouping must be built here, before any split, because getParallelReqlst only reads
        // it.
        emInfoMap = getEMInfoMap();
        calNeDataOffset();
    }
    
    public NMPkgSplitter(int neid, int cmdStrategy, FStruct request)
    {
        super();
        // With this flag set, getSubRequestlst skips the list checks and always produces the
        // one-request path using the given NEID.
        this.bSingleNeid = true;
        this.neid = neid;
        this.request = request;
        this.cmdStrategy = cmdStrategy;
    }
    
    /**
     * calculate NE data operation structure location
     */
    private void calNeDataOffset()
    {
        try {
            byte[] allDatas = AsnCoder.serialize(request);
            byte[] neDatas = AsnCoder.serialize((FStruct)neObjList);
            // Searches for the element bytes as a contiguous run inside the request bytes; a miss
            // throws, while a serialization error only logs and leaves the offset at 0.
            int tmpIndex = BytesUtils.indexOf(allDatas, neDatas);
            if (tmpIndex == -1) {
                throw new IllegalArgumentException("neDatas is not in the allDatas.");
            }
            neDataOffset = tmpIndex;
        } catch (FStruException e) {
            LOGGER.error("calNeDataOffset fail", e);
        }
    }

    @Override
    public List<MultiPkgRequest> getSubRequestlst(FStruct tmpRequest)
    {
        // A null or empty element list makes the whole split fail with null, unless a single NEID
        // was supplied.
        if (!bSingleNeid && (null == neObjList || neObjList.isEmpty())) {
            LOGGER.error("The request isn't a valid neCommand with class = {}", tmpRequest.getClass().getName());
            return null;
        }
        
        List<MultiPkgRequest> subReqList = null;
        
        // Exactly one element takes the cheaper path that needs no grouping.
        if (!bSingleNeid && 1 != neObjList.size()) {
            subReqList = dealWithMultiNEReq(tmpRequest);
        } else {
            subReqList = getOneReq(tmpRequest);
        }
        
        if (subReqList != null) {
            LOGGER.info("getSubRequestlst size = {}", subReqList.size());
        }
        
        return subReqList;
    }
    
    private List<MultiPkgRequest> getOneReq(FStruct tmpRequest)
    {
        // Uses the stored NEID when no list was given, otherwise reads it from the only element.
        int neID = neid;
        if (!bSingleNeid) {
            Object operNE = neObjList.get(0);
            neID = getNEID(operNE);
        }
        
        String emID = CommonUtil.getEMUUIDByNEID(neID);
        // Without an owning EM there is no process to route to, so the split fails with null.
        if (emID == null) {
            LOGGER.error("query EM process failed, cmdCode = {} neID = {}", msgHead.cmdCode, neID);
            return null;
        }
        
        // The request is cloned so the sub-request does not share the caller's structure.
        MultiPkgRequest subReq = new MultiPkgRequest(AsnCoder.asnClone(tmpRequest));
        subReq.setProcessInfo(MultiPkgUtil.getProcByEmID(emID));
        List<MultiPkgRequest> subReqList = new ArrayList<MultiPkgRequest>();
        subReq.addNEID(neID);
        subReqList.add(subReq);
        
        return subReqList;
    }

    private List<MultiPkgRequest> dealWithMultiNEReq(FStruct tmpRequest)
    {
        List<MultiPkgRequest> subReqList = null;
        
        // Strategies 0, 1 and 2 all give the same parallel split; any other value is logged and
        // yields null.
        switch (cmdStrategy) {
        case 0:
            subReqList = getParallelReqlst(tmpRequest); 
            break;
        case 1:
            subReqList = getParallelReqlst(tmpRequest); 
            break;
        case 2:
            subReqList = getParallelReqlst(tmpRequest); 
            break;
        default:
            LOGGER.error("dealWithMultiNEReq Can not support this cmdStrategy:{}", cmdStrategy);
            break;
        }
        
        return subReqList;
    }
    
    /**
     * get parallel subinstruction set
     * @param tmpRequest instruction content
     * @return list of subinstruction
     */
    private List<MultiPkgRequest> getParallelReqlst(FStruct tmpRequest)
    {
        // An empty map means the NEID-to-EM lookup returned nothing, so no sub-request can be
        // routed.
        if (emInfoMap.isEmpty()) {
            LOGGER.error("getParallelReqlst() failed when getEMInfoMap()");
            return null;
        }
        
        List<MultiPkgRequest> subReqList = new ArrayList<MultiPkgRequest>(emInfoMap.size());
        Iterator<Map.Entry<String, List<Object>>> iter = emInfoMap.entrySet().iterator();
        List<Object> neIDLst;
        while (iter.hasNext()) {
            // neObjList is reused as a scratch list for the current EM group; after the loop it
            // holds only the last group's elements.
            neObjList.clear();
            Map.Entry<String, List<Object>> entry = iter.next();
            neIDLst = entry.getValue();
            MultiPkgRequest subReq = new MultiPkgRequest();
            String emID = entry.getKey();
            // Elements whose NEID had no EM are grouped under a null key and are dropped here with
            // a log, not sent.
            if (emID == null || emID.isEmpty()) {
                LOGGER.error("Empty EMID with NEID: {} continue ", getNEIDStr(neIDLst));
                continue;
            }
            subReq.setProcessInfo(MultiPkgUtil.getProcByEmID(emID));
            for (int i = 0; i < neIDLst.size(); i++) {
                Object objNE = neIDLst.get(i);
                neObjList.add(objNE);
                subReq.addAllNEID(getNEID(objNE));
            }
            // Each group gets its own clone of the full request; the group's NEIDs are recorded on
            // the sub-request.
            subReq.setAsnReq(AsnCoder.asnClone(tmpRequest));
            subReqList.add(subReq);
        }
        
        return subReqList;
    }
    
    private String getNEIDStr(List<Object> list)
    {
        StringBuilder sb = new StringBuilder();
        // Builds a log string with a trailing comma, e.g. NEIDs 3 and 5 give "3,5,".
        if (list == null || list.isEmpty()) {
            return sb.toString();
        }
        
        for (Object obj : list) {
            sb.append(getNEID(obj));
            sb.append(',');
        }
        
        return sb.toString();
    }
    
    /**
     * Get EM structural information by NE ID
     * @return Get EM structure
     */
    private Map<String, List<Object>> getEMInfoMap()
    {
        // first get the NEID list
        if (neObjList == null) {
            LOGGER.error("neObjList is null");
            return null;
        }
        // NEIDs are kept in the same order as neObjList so the second loop can pair them by
        // position.
        List<Integer> neidList = new ArrayList<Integer>(neObjList.size());
        Object opNE;
        int neid;

        int n = neObjList.size();
        for (int i = 0; i < n; i++) {
            opNE = neObjList.get(i);
            neid = getNEID(opNE);
            neidList.add(neid);
        }

        // and then get the <NEID, EMID> map
        Map<Integer, String> neID2EMIDMap = CommonUtil.getEMUUIDByNEID(neidList);

        // finally get the <EMID, operationNE list> map
        Map<String, List<Object>> emID2NeInfoMap = new HashMap<String, List<Object>>();
        
        // Returns an empty map, not null, so getParallelReqlst reports the failure and returns
        // null.
        if (neID2EMIDMap == null || neID2EMIDMap.isEmpty()) {
            LOGGER.error("emID2NeInfoMap is null or empty");
            return emID2NeInfoMap;
        }
        
        int n1 = neidList.size();
        for (int i = 0; i < n1; i++) {
            opNE = neObjList.get(i);
            neid = neidList.get(i);
            String emid = neID2EMIDMap.get(neid);
            // Appends to an existing EM bucket or creates one, so elements sharing an EM end up in
            // a single sub-request.
            if (null != emID2NeInfoMap.get(emid)) {
                emID2NeInfoMap.get(emid).add(opNE);
            } else {
                List<Object> neList = new ArrayList<Object>();
                neList.add(opNE);
                emID2NeInfoMap.put(emid, neList);
            }
        }
        return emID2NeInfoMap;
    }
    
    // get NEID of operationNE by reflection mechanism
    private int getNEID(Object operationObj)
    {
        // Returns -1 when the object is neither a Number nor an FStruct, or when the field lookup
        // fails.
        String tempNeID = neIDName;
        int neID = -1;
        if (operationObj instanceof Number){
            neID = ((Number) operationObj).intValue();
        } else if (operationObj instanceof FStruct){
            FStruct req = (FStruct) operationObj;
            try {
                // For a dotted name each recursion level takes the next segment: with "a.b" the
                // first call reads public field a, and the nested call reads b from that value,
                // which must be a Number or another FStruct.
                int start = tempNeID.indexOf(POINT);
                if (-1 != start) {
                    String[] array = tempNeID.split("\\.");
                    if (0 != array.length && index < array.length) {
                        tempNeID = array[index];
                        index ++;
                    }
                }
                Field idField = req.getClass().getField(tempNeID);
                Object idObject =  idField.get(req);
                neID = getNEID(idObject);
            }
            catch (Exception e) {
                if (LOGGER.isErrorEnabled()){
                    LOGGER.error("getNEID failed, req = " + req, e);
                } 
            } finally {
                // Resetting here lets the next top-level lookup start again from the first path
                // segment.
                index = 0;
            }
        }
        return neID;
    }
    
    /**
     * Offset found by calNeDataOffset; 0 either when the element data starts the request or when
     * serialization failed.
     */
    public int getNeDataOffset()
    {
        return neDataOffset;
    }
}
