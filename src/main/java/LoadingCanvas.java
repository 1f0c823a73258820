import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class LoadingCanvas extends Canvas implements Runnable {
    private int frameDelay;
    private long totalDuration;
    private long elapsed;
    public static MIDlet midlet;

    private Image logo;

    private byte version;
    private final byte[] rc4State;
    private int rc4I;
    private int rc4J;

    private int hashA;
    private int hashB;
    private int hashC;
    private int hashD;
    private int hashE;
    private long byteCount;
    private int bufferLength;
    private byte[] block;
    private int[] words;

    public static int[] keyTable=new int[20];
    private int keyIndex=0;

    public LoadingCanvas() {
        version=2;
        rc4State=new byte[256];
    }

    public LoadingCanvas(MIDlet mt) {
        version=2;
        rc4State=new byte[256];
        frameDelay=50;
        totalDuration=2000L;
        elapsed=0L;
        midlet=mt;
        loadLogo();
        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    public static Displayable getOtherDisplayable() {
        return Display.getDisplay(midlet).getCurrent()==null?null:(Display
            .getDisplay(midlet).getCurrent() instanceof LoadingCanvas) ? null
            : Display.getDisplay(midlet).getCurrent();
    }

    public final void startThread() {
        new Thread(this).start();
    }

    public final void run() {
        for (; elapsed<=totalDuration; )
            if (isShown()) {
                long time1=System.currentTimeMillis();
                advanceKeyTable();
                repaint();
                serviceRepaints();
                int elapsedSince=(int) (System.currentTimeMillis()-time1);
                if (elapsedSince<frameDelay) {
                    try {
                        Thread.sleep(frameDelay-elapsedSince);
                    } catch (Exception exception) {
                    }
                }
                elapsed+=frameDelay;
            } else Thread.yield();

        onLoadingDone();
        try {
            notifyMidlet();
        } catch (Exception exception1) {
        }
    }

    private final void onLoadingDone() {
    }

    private final void loadLogo() {
        try {
            byte[] abyte0=readDecrypted(decodeText("").getClass()
                .getResourceAsStream(
                    decodeText(strings[0])));
            logo=Image.createImage(abyte0, 0, abyte0.length);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public final byte[] readDecrypted(InputStream inputstream) {
        byte abyte0[]=new byte[1024];
        int i=-1;
        try {
            ByteArrayOutputStream bytearrayoutputstream=new ByteArrayOutputStream();
            while ((i=inputstream.read(abyte0))>0) {
                bytearrayoutputstream.write(abyte0, 0, i);
            }
            byte abyte4[]=new byte[16];
            System.arraycopy(decodeText(strings[2]).getBytes(), 0, abyte4, 0, 8);
            System.arraycopy(decodeText(strings[1]).getBytes(), 0, abyte4, 8, 8);
            return decryptPayload(abyte4, bytearrayoutputstream.toByteArray());
        } catch (Exception exception1) {
            return null;
        } finally {
            try {
                inputstream.close();
            } catch (Exception exception2) {
            }
        }
    }

    private final void advanceKeyTable() {
        if (keyIndex<20) {
            keyTable[keyIndex]=decodeText((new StringBuffer())
                .append("")
                .append((char) keyTable[keyIndex]).toString()).charAt(0);
        }
        keyIndex++;
    }

    public final void notifyMidlet() throws Exception {
        ((MaJiang) midlet).pauseGame();
        ((MaJiang) midlet).resumeGame();
    }


    protected final void paint(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.setColor(0xffffff);
        if (logo!=null) graphics.drawImage(logo, getWidth()/2, getHeight()/2, 3);
    }

    // Checks the SHA-1 digest of the payload and decrypts it with an RC4 key derived from the header.
    private final byte[] decryptPayload(byte[] abyte0, byte abyte1[]) {
        int i=abyte1.length;
        if (i<36||abyte1[0]!=version) {
            throw new IllegalArgumentException();
        }
        resetHash();
        updateHash(abyte1, 1, 7);
        updateHash(abyte0, 0, abyte0.length);
        initRc4Key(digest());
        byte abyte3[]=new byte[i-8];
        rc4Transform(abyte1, 8, abyte3, 0, i-8);
        resetHash();
        updateHash(abyte1, 0, 8);
        updateHash(abyte3, 0, i-28);
        byte abyte4[]=digest();
        for (int j=0; j<20; j++) {
            if (abyte4[j]!=abyte3[(i-28)+j]) {
                throw new IllegalArgumentException();
            }
        }
        int k=readInt(abyte3, 0);
        int l=readInt(abyte3, 4);
        byte abyte5[]=new byte[k];
        if (l==-1) {
            System.arraycopy(abyte3, 8, abyte5, 0, i-36);
            return abyte5;
        } else {
            throw new IllegalArgumentException();
        }
    }

    private final void resetHash() {
        hashA=0x67452301;
        hashB=0xefcdab89;
        hashC=0x98badcfe;
        hashD=0x10325476;
        hashE=0;
        byteCount=0L;
        bufferLength=0;
        hashE=0xc3d2e1f0;
        block=new byte[64];
        words=new int[80];
    }

    private final void updateHash(byte[] abyte0, int i, int j) {
        if (bufferLength>0) {
            int k=64-bufferLength;
            if (j>=k) {
                System.arraycopy(abyte0, i, block, bufferLength, k);
                hashBlock(block, 0);
                bufferLength=0;
                i+=k;
                j-=k;
            }
        }
        for (; j>=64; j-=64) {
            hashBlock(abyte0, i);
            i+=64;
        }

        System.arraycopy(abyte0, i, block, bufferLength, j);
        bufferLength+=j;
    }

    private final byte[] digest() {
        byte abyte0[]=new byte[20];
        finishDigest(abyte0, 0);
        return abyte0;
    }

    private final void finishDigest(byte[] abyte0, int i) {
        byte abyte1[]=block;
        if (abyte1!=null) {
            int j=bufferLength;
            long l=byteCount+(j<<3);
            abyte1[j++]=-128;
            if (j>56) {
                for (; j<64; j++) {
                    abyte1[j]=0;
                }

                hashBlock(abyte1, 0);
                j=0;
            }
            for (; j<56; j++) {
                abyte1[j]=0;
            }

            writeInt(abyte1, 56, (int) (l>>32));
            writeInt(abyte1, 60, (int) l);
            hashBlock(abyte1, 0);
            block=null;
            words=null;
        }
        writeInt(abyte0, i, hashA);
        writeInt(abyte0, i+4, hashB);
        writeInt(abyte0, i+8, hashC);
        writeInt(abyte0, i+12, hashD);
        writeInt(abyte0, i+16, hashE);
    }

    private final void hashBlock(byte[] abyte0, int i) {
        int aint[]=words;
        for (int j=0; j<16; j++) {
            aint[j]=abyte0[i]<<24|(abyte0[i+1]&0xff)<<16|(abyte0[i+2]&0xff)<<8|abyte0[i+3]&0xff;
            i+=4;
        }

        for (int k=16; k<80; k++) {
            int l=(aint[k-3]^aint[k-8]^aint[k-14]^aint[k-16]);
            aint[k]=l<<1|l>>>31;
        }

        int i1=hashA;
        int j1=hashB;
        int k1=hashC;
        int l1=hashD;
        int i2=hashE;
        int k2;
        for (k2=0; k2<20; k2++) {
            int j2=(i1<<5|i1>>>27)+(j1&k1|~j1&l1)+i2+aint[k2]+0x5a827999;
            i2=l1;
            l1=k1;
            k1=j1<<30|j1>>>2;
            j1=i1;
            i1=j2;
        }

        for (; k2<40; k2++) {
            int l2=(i1<<5|i1>>>27)+(j1^k1^l1)+i2+aint[k2]+0x6ed9eba1;
            i2=l1;
            l1=k1;
            k1=j1<<30|j1>>>2;
            j1=i1;
            i1=l2;
        }

        for (; k2<60; k2++) {
            int i3=(i1<<5|i1>>>27)+(j1&k1|j1&l1|k1&l1)+i2+aint[k2]+0x8f1bbcdc;
            i2=l1;
            l1=k1;
            k1=j1<<30|j1>>>2;
            j1=i1;
            i1=i3;
        }

        for (; k2<80; k2++) {
            int j3=(i1<<5|i1>>>27)+(j1^k1^l1)+i2+aint[k2]+0xca62c1d6;
            i2=l1;
            l1=k1;
            k1=j1<<30|j1>>>2;
            j1=i1;
            i1=j3;
        }

        hashA+=i1;
        hashB+=j1;
        hashC+=k1;
        hashD+=l1;
        hashE+=i2;
        byteCount+=512L;
    }

    private static void writeInt(byte[] abyte0, int i, int j) {
        abyte0[i]=(byte) (j>>>24);
        abyte0[i+1]=(byte) (j>>>16);
        abyte0[i+2]=(byte) (j>>>8);
        abyte0[i+3]=(byte) j;
    }

    private final void rc4Transform(byte[] abyte0, int i, byte dstBuffer[],
        int j, int k) {
        int l=rc4I;
        int i1=rc4J;
        for (int j1=0; j1<k; j1++) {
            l=l+1&0xff;
            i1=i1+rc4State[l]&0xff;
            byte tmp=rc4State[l];
            rc4State[l]=rc4State[i1];
            rc4State[i1]=tmp;
            byte k1=abyte0[i+j1];
            dstBuffer[j+j1]=(byte) (k1^rc4State[rc4State[l]+rc4State[i1]&0xff]);
        }

        rc4I=l;
        rc4J=i1;
    }

    private final void initRc4Key(byte[] abyte0) {
        for (int i=0; i<256; i++) {
            rc4State[i]=(byte) i;
        }

        int j=0;
        int k=0;
        for (; j<256; j++) {
            int l=rc4State[j];
            k=k+l+abyte0[j%abyte0.length]&0xff;
            byte tmp=rc4State[j];
            rc4State[j]=rc4State[k];
            rc4State[k]=tmp;
        }

        rc4I=0;
        rc4J=0;
    }

    private final void applyRc4(byte[] abyte0, int i, int j) {
        rc4Transform(abyte0, i, abyte0, i, j);
    }

    private static int readInt(byte[] abyte0, int i) {
        return (abyte0[i]&0xff)<<24|(abyte0[i+1]&0xff)<<16|(abyte0[i+2]&0xff)<<8|abyte0[i+3]&0xff;
    }


    private static String[] strings;

    static {
        keyTable[0]=743479163;
        keyTable[1]=-1753487240;
        keyTable[2]=1543105174;
        keyTable[3]=-295829724;
        keyTable[4]=408680938;
        keyTable[5]=1657501270;
        keyTable[6]=-1702212761;
        keyTable[7]=1742839195;
        keyTable[8]=-77991501;
        keyTable[9]=-359257008;
        keyTable[10]=-1042607096;
        keyTable[11]=-1722328056;
        keyTable[12]=1265099165;
        keyTable[13]=-1042607096;
        keyTable[14]=1878530139;
        keyTable[15]=40029046;
        keyTable[16]=1465649386;
        keyTable[17]=1751895145;
        keyTable[18]=1543105174;
        keyTable[19]=1927823808;
        strings=(new String[]{
            unmask(""),
            unmask(""),
            unmask("")});
    }

    // Reveals a masked constant by XOR-ing it with a repeating five-value key.
    private static String unmask(String s) {
        char ac[]=s.toCharArray();
        for (int i=0; i<ac.length; i++) {
            int mask;
            switch (i%5) {
                case 0:
                    mask=48;
                    break;
                case 1:
                    mask=105;
                    break;
                case 2:
                    mask=50;
                    break;
                case 3:
                    mask=80;
                    break;
                default:
                    mask=53;
                    break;
            }
            ac[i]=(char) (ac[i]^mask);
        }
        String result=new String(ac);
        System.out.println("good");
        return result;
    }

    public static String decodeText(String s) {
        char ac[]=new char[s.length()];
        s.getChars(0, s.length(), ac, 0);
        char c=0;
        for (int i=0; i<ac.length; i++) {
            int mask=c++;
            ac[i]=(char) (ac[i]-1);
            ac[i]=(char) (ac[i]^mask);
        }

        return new String(ac);
    }
}
