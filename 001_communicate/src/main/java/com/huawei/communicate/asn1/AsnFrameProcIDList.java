/*
 * Holds an ordered list of AsnFrameProcID entries in a Vector and moves it to and from an encoded
 * SEQUENCE OF through the Encoder and Decoder. Each entry encodes and decodes itself, and this
 * class only opens and closes the surrounding sequence. print and toString render an indented text
 * dump of the same entries.
 */
package com.huawei.communicate.asn1;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Vector;

import net.commustru.fstru.Decoder;
import net.commustru.fstru.Encoder;
import net.commustru.fstru.FStruException;
import net.commustru.fstru.FStruct;

public class AsnFrameProcIDList extends Vector implements FStruct{
    public AsnFrameProcIDList(){
    }

    /**
     * Copies element references, not elements, so both lists then share the same AsnFrameProcID
     * objects. A cast fails with ClassCastException if arg holds anything else.
     */
    public AsnFrameProcIDList(AsnFrameProcIDList arg){
        AsnFrameProcID tmp ;
        for(Enumeration e = arg.elements(); e.hasMoreElements();){
            tmp = (AsnFrameProcID)e.nextElement();
            addElement(tmp);
        }
    }

    public void serialize(Encoder enc) throws FStruException{
        int seq_of_nr = enc.serializeSequenceOf();
        AsnFrameProcID tmp ;
        for(Enumeration e = elements(); e.hasMoreElements();){
            tmp = (AsnFrameProcID)e.nextElement();
            tmp.serialize(enc);
        }
        enc.finishedBy(seq_of_nr);
    }

    /**
     * Appends decoded entries to whatever the list already holds, so decoding into a non-empty
     * list keeps the old ones. The loop ends when finishedBy reports that the sequence opened
     * above is done.
     */
    public void deserialize(Decoder dec) throws FStruException{
        int seq_of_nr = dec.deserializeSequenceOf();
        while(!dec.finishedBy(seq_of_nr)){
            AsnFrameProcID tmp = new AsnFrameProcID();
            tmp.deserialize(dec);
            addElement((Object)tmp);
        };
    }

    /**
     * With two entries at indent 0, this prints the header line, then each entry indented two
     * spaces with a comma after all but the last, then '}' with no newline. An empty list gives
     * just the header and '}'.
     */
    public void print(PrintStream os, int indent){
        boolean nonePrinted = true;
        int ii;
        os.println("{ -- SEQUENCE OF --");
        AsnFrameProcID tmp ;
        for(Enumeration e = elements(); e.hasMoreElements();){
            if(!nonePrinted){
                os.println(',');
            }
            nonePrinted = false;
            for(ii=0; ii < indent + 2; ii++){
                os.print(' ');
            }
            tmp = (AsnFrameProcID)e.nextElement();
            tmp.print(os, indent + 2);
            if(!e.hasMoreElements()){
                os.println();
            }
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
