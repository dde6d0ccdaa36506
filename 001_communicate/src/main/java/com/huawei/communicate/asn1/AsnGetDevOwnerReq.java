/*
 * Carries a user ID plus two optional parts, a device ID list and an AsnFrameProcID, encoded as
 * one sequence. A null field marks a part as absent. serialize writes only the present parts, each
 * under its own implicit tag. deserialize checks each tag with isNextOptional and builds the part
 * only when that returns false. The copy constructor and print follow the same null checks.
 */
package com.huawei.communicate.asn1;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.commustru.fstru.Decoder;
import net.commustru.fstru.Encoder;
import net.commustru.fstru.FStruException;
import net.commustru.fstru.FStruct;

public class AsnGetDevOwnerReq implements FStruct{
    public int userID ;
    /**
     * Both optional fields start null, so a fresh request encodes only userID.
     */
    public AsnDevIDList devIDList /*OPTIONAL*/ = null;
    public AsnFrameProcID neMgrProcID /*OPTIONAL*/ = null;

    public AsnGetDevOwnerReq(){
    }

    public AsnGetDevOwnerReq(AsnGetDevOwnerReq arg){
        userID = arg.userID;
        if(arg.devIDList != null){
            devIDList = new AsnDevIDList(arg.devIDList);
        }
        if(arg.neMgrProcID != null){
            neMgrProcID = new AsnFrameProcID(arg.neMgrProcID);
        }
    }

    public void serialize(Encoder enc)throws FStruException{
        int seq_nr = enc.serializeSequence();
        enc.serializeInteger(userID);
        if(devIDList != null){
            // The implicit tag is set immediately before the field's own serialize. It must match
            // the tag deserialize checks, so the receiver can tell which optional part follows.
            enc.setNextImplicit(Encoder.buildTag(2, 0));
            devIDList.serialize(enc);
        }
        if(neMgrProcID != null){
            enc.setNextImplicit(Encoder.buildTag(2, 1));
            neMgrProcID.serialize(enc);
        }
        enc.finishedBy(seq_nr);
    }

    public void deserialize(Decoder dec)throws FStruException{
        int seq_nr = dec.deserializeSequence();
        userID = dec.deserializeIntegerAsInt();
        // A new object is created only when the tag check lets the part through. Otherwise the
        // field keeps its prior value, null on a fresh object. The same tag is set again just
        // before decoding.
        if(!dec.isNextOptional(net.commustru.fstru.Decoder.buildTag(2, 0))){
            devIDList = new AsnDevIDList();
            dec.setNextImplicit(net.commustru.fstru.Decoder.buildTag(2, 0));
            devIDList.deserialize(dec);
        }
        if(!dec.isNextOptional(net.commustru.fstru.Decoder.buildTag(2, 1))){
            neMgrProcID = new AsnFrameProcID();
            dec.setNextImplicit(net.commustru.fstru.Decoder.buildTag(2, 1));
            neMgrProcID.deserialize(dec);
        }
        dec.finishedBy(seq_nr);
    }

    public void print(PrintStream os, int indent){
        int ii;
        os.println("{ -- SEQUENCE --");
        for(ii=0; ii < indent + 2; ii++){
            os.print(' ');
        }
        os.print("userID = ");
        os.print(userID);
        os.println(',');
        // Absent parts are skipped entirely in the dump, so a request with neither part prints
        // only the userID line between the braces.
        if(devIDList != null){
            for(ii=0; ii < indent + 2; ii++){
                os.print(' ');
            }
            os.print("devIDList = ");
            devIDList.print(os, indent + 2);
            os.println(',');
        }
        if(neMgrProcID != null){
            for(ii=0; ii < indent + 2; ii++){
                os.print(' ');
            }
            os.print("neMgrProcID = ");
            neMgrProcID.print(os, indent + 2);
            os.println();
        }
        for(ii=0; ii < indent; ii++){
            os.print(' ');
        }
        os.print('}');
    }

    public void print(PrintStream os){
        print(os, 0);
    }

    @Override
    public String toString(){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(baos);
        print(ps);
        ps.close();
        return baos.toString();
    }
}
