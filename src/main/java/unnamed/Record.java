/*
 * Reads one entry from a stream (int code, UTF label, long expiry time, type flag and bound flag)
 * and turns it into a four-cell row. The row holds the label, an image chosen by the type flag, an
 * image only when bound, and the expiry time formatted by MainMIDlet.formatDate.
 */
package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;
import java.io.IOException;

public final class Record {
    public String tag;

    public int code;

    public String label;

    public long expireTime;

    public int typeFlag;

    public int boundFlag;


    /**
     * tag is not part of the stream and stays null until setTag is called.
     */
    public Record(DataInputStream stream) throws IOException{
        this.code = stream.readInt();
        this.label = stream.readUTF();
        this.expireTime = stream.readLong();
        this.typeFlag = stream.readInt();
        this.boundFlag = stream.readInt();
    }


    public final void setTag(String tag){
        this.tag = tag;
    }


    public final Object[] toRow(){
        Object[] row = new Object[]{this.label, null, null, null};
        if(this.typeFlag == 0){
            row[1] = ResManager.faceImages[34];
        }else{
            row[1] = ResManager.faceImages[33];
        }

        if(this.boundFlag == 0){
            row[2] = null;
        }else{
            row[2] = ResManager.faceImages[32];
        }

        row[3] = MainMIDlet.formatDate(this.expireTime, 3);
        return row;
    }
}
