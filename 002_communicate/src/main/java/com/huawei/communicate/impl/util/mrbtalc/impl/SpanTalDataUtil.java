/*
 * Converts a finished SpanData into a TalcData record. It copies the IDs and name and adds two
 * timed annotations, one for begin and one for end. It then appends typed key/value annotations
 * for type, append, result, resultCode, seqno and async, followed by env, stage and business only
 * when each is non-empty. Each value is stored as a string, with its type code ("i4", "i8" or
 * "STRING") telling readers how to parse it.
 */
package com.huawei.communicate.impl.util.mrbtalc.impl;

import com.huawei.communicate.util.mrbtalc.bean.Annotation;
import com.huawei.communicate.util.mrbtalc.bean.BinaryAnnotation;
import com.huawei.communicate.util.mrbtalc.bean.HostInfo;
import com.huawei.communicate.util.mrbtalc.bean.TalcData;
import com.huawei.communicate.util.mrbtalc.impl.SpanData;

/**
 * 功能简述:转换SpanData到TalcData
 *
 */

public class SpanTalDataUtil {
    /**
     * 功能描述: 采样数据转换成talData
     * 
     * @param spanData 采样数据
     * @return TalcData realTalData
     */
    public static TalcData toTalcData(SpanData spanData) {
        TalcData tData = new TalcData();
        tData.setTraceId(spanData.traceId);
        tData.setId(spanData.id);
        tData.setParentId(spanData.getParentId());
        tData.setName(spanData.getName());
        // The begin annotation is added first and the end annotation later, so the annotation list
        // always holds begin then end.
        addAnnotation(true, tData, spanData);
        BinaryAnnotation annoType = new BinaryAnnotation();
        annoType.setKey("type");
        annoType.setValue(String.valueOf(spanData.getType()));
        annoType.setAnnotationType("i4");
        tData.getAppend().add(annoType);

        BinaryAnnotation appendAnno = new BinaryAnnotation();
        appendAnno.setKey("append");
        appendAnno.setValue(spanData.getAppend());
        appendAnno.setAnnotationType("STRING");
        tData.getAppend().add(appendAnno);

        addAnnotation(false, tData, spanData);
        BinaryAnnotation annoRresult = new BinaryAnnotation();
        annoRresult.setKey("result");
        // The flag is inverted: result true is written as "0" and false as "1".
        annoRresult.setValue(String.valueOf(spanData.getResult() ? 0 : 1));
        annoRresult.setAnnotationType("i4");
        tData.getAppend().add(annoRresult);

        BinaryAnnotation annoRresultCode = new BinaryAnnotation();
        annoRresultCode.setKey("resultCode");
        annoRresultCode.setValue(String.valueOf(spanData.getResultCode()));
        annoRresultCode.setAnnotationType("i4");
        tData.getAppend().add(annoRresultCode);

        BinaryAnnotation annoSeqno = new BinaryAnnotation();
        annoSeqno.setKey("seqno");
        // seqno is a long from System.nanoTime, hence the 64-bit type code "i8" below.
        annoSeqno.setValue(String.valueOf(spanData.getSeqno()));

        annoSeqno.setAnnotationType("i8");
        tData.getAppend().add(annoSeqno);

        BinaryAnnotation async = new BinaryAnnotation();
        async.setKey("async");
        // The async flag is written as 1 or 0.
        async.setValue(String.valueOf(spanData.isAsync() ? 1 : 0));
        async.setAnnotationType("i4");
        tData.getAppend().add(async);

        // Null or empty env, stage and business values produce no annotation at all, not an empty
        // one.
        if (null != spanData.getEnv() && !spanData.getEnv().isEmpty()) {
            BinaryAnnotation annoEnv = new BinaryAnnotation();
            annoEnv.setKey("env");
            annoEnv.setValue(spanData.getEnv());
            annoEnv.setAnnotationType("STRING");
            tData.getAppend().add(annoEnv);
        }

        if (null != spanData.getStage() && !spanData.getStage().isEmpty()) {
            BinaryAnnotation annoStage = new BinaryAnnotation();
            annoStage.setKey("stage");
            annoStage.setValue(spanData.getStage());
            annoStage.setAnnotationType("STRING");
            tData.getAppend().add(annoStage);
        }

        if (null != spanData.getBusiness() && !spanData.getBusiness().isEmpty()) {
            BinaryAnnotation annoTraceBusiness = new BinaryAnnotation();
            annoTraceBusiness.setKey("business");
            annoTraceBusiness.setValue(spanData.getBusiness());
            annoTraceBusiness.setAnnotationType("STRING");
            tData.getAppend().add(annoTraceBusiness);
        }

        // extinfo is passed through as the same reference, with no conversion.
        tData.setExtinfo(spanData.getExtinfo());
        return tData;

    }

    /**
     * Client spans get "cs" at begin and "cr" at end, other spans "sr" and "ss". Example: a client
     * span with begin 1000 and end 1250 yields cs@1000 and cr@1250. Both annotations carry the
     * span's IP and the port as a string.
     */
    private static void addAnnotation(boolean beginFlag, TalcData tData, SpanData spanData) {

        Annotation crAnno = new Annotation();
        HostInfo hostInfo = new HostInfo();
        hostInfo.setIp(spanData.getIp());
        hostInfo.setPort(String.valueOf(spanData.getPort()));
        crAnno.setHost(hostInfo);

        String step;
        if (beginFlag) {
            step = spanData.isClientFlag ? "cs" : "sr";
            crAnno.setTimestamp(spanData.getBegin());
        } else {
            step = spanData.isClientFlag ? "cr" : "ss";
            crAnno.setTimestamp(spanData.getEnd());
        }

        crAnno.setValue(step);
        tData.getAnnotations().add(crAnno);

    }
}
