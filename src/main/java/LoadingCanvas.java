/*
 * Shows a full-screen splash image on a black canvas for a fixed span, then hands control to the
 * game MIDlet. The one-argument constructor loads the image by reading a resource stream, building
 * a 16-byte key from two decoded strings and passing both to decryptPayload. decryptPayload hashes
 * the header and key with the built-in SHA-1 to seed RC4, decrypts the body and checks a trailing
 * digest. Hash and RC4 state live in instance fields, so resetHash must precede updateHash and
 * digest, and initRc4Key must precede rc4Transform. run steps frames until the frame budget passes
 * totalDuration, then calls notifyMidlet.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class LoadingCanvas extends Canvas implements Runnable {
    /**
     * Milliseconds per frame, and also the amount added to elapsed per frame whatever the frame
     * really took.
     */
    private int frameDelay;
    private long totalDuration;
    /**
     * Counts frames times frameDelay rather than wall-clock time, and grows only while the canvas
     * is shown.
     */
    private long elapsed;
    /**
     * Set by the one-argument constructor; getOtherDisplayable and notifyMidlet both rely on it.
     */
    public static MIDlet midlet;

    private Image logo;

    /**
     * Value the first payload byte must have, or decryptPayload rejects the data.
     */
    private byte version;
    private final byte[] rc4State;
    /**
     * rc4I and rc4J persist between rc4Transform calls, so one keystream can be applied across
     * several pieces.
     */
    private int rc4I;
    private int rc4J;

    private int hashA;
    private int hashB;
    private int hashC;
    private int hashD;
    private int hashE;
    /**
     * Counts processed bits, not bytes: each hashBlock adds 512.
     */
    private long byteCount;
    /**
     * Number of bytes waiting in block for a full 64-byte block.
     */
    private int bufferLength;
    /**
     * block and words are allocated by resetHash and dropped by finishDigest.
     */
    private byte[] block;
    private int[] words;

    /**
     * Twenty values, each rewritten once by advanceKeyTable during the first twenty shown frames.
     */
    public static int[] keyTable=new int[20];
    private int keyIndex=0;

    /**
     * Sets up only the cipher fields; no image is loaded and midlet is left as it was.
     */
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
        // midlet must be stored before Display.getDisplay uses it; the frames only start once
        // startThread is called.
        midlet=mt;
        loadLogo();
        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * Returns the current screen unless there is none or it is a LoadingCanvas, in which case
     * null.
     */
    public static Displayable getOtherDisplayable() {
        return Display.getDisplay(midlet).getCurrent()==null?null:(Display
            .getDisplay(midlet).getCurrent() instanceof LoadingCanvas) ? null
            : Display.getDisplay(midlet).getCurrent();
    }

    /**
     * Each call starts another thread running run on this same state.
     */
    public final void startThread() {
        new Thread(this).start();
    }

    /**
     * With frameDelay 50 and totalDuration 2000, the loop runs for elapsed values 0 through 2000,
     * which is 41 shown frames and at least about two seconds; while hidden it only yields.
     */
    public final void run() {
        while (elapsed<=totalDuration)
            if (isShown()) {
                long frameStart=System.currentTimeMillis();
                advanceKeyTable();
                repaint();
                serviceRepaints();
                int frameTime=(int) (System.currentTimeMillis()-frameStart);
                // Sleeps just the remainder of the frame; a frame slower than frameDelay still
                // counts as one frameDelay.
                if (frameTime<frameDelay) {
                    try {
                        Thread.sleep(frameDelay-frameTime);
                    } catch (Exception e) {
                    }
                }
                elapsed+=frameDelay;
            } else Thread.yield();

        onLoadingDone();
        // Any exception from notifyMidlet, such as a failed cast, is swallowed and the thread
        // ends.
        try {
            notifyMidlet();
        } catch (Exception e) {
        }
    }

    private final void onLoadingDone() {
    }

    private final void loadLogo() {
        try {
            // Any failure here, including a null stream or a null from readDecrypted, is printed
            // and leaves logo null, so paint shows only black.
            byte[] data=readDecrypted(decodeText("").getClass()
                .getResourceAsStream(
                    decodeText(strings[0])));
            logo=Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole stream in 1 KB chunks, then decrypts it; any exception yields null, and the
     * stream is closed in every case.
     */
    public final byte[] readDecrypted(InputStream in) {
        byte[] buffer=new byte[1024];
        int n;
        try {
            ByteArrayOutputStream bytes=new ByteArrayOutputStream();
            while ((n=in.read(buffer))>0) {
                bytes.write(buffer, 0, n);
            }
            byte[] key=new byte[16];
            // Key bytes 0 to 7 come from strings[2] and 8 to 15 from strings[1]; a decoded string
            // with fewer than eight bytes makes arraycopy throw and the method return null.
            System.arraycopy(decodeText(strings[2]).getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeText(strings[1]).getBytes(), 0, key, 8, 8);
            return decryptPayload(key, bytes.toByteArray());
        } catch (Exception e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Casting to char keeps the low 16 bits, and decodeText on one character just subtracts 1 (its
     * mask is 0), so char 0x42 becomes 0x41; once keyIndex reaches 20 the table is no longer
     * touched.
     */
    private final void advanceKeyTable() {
        if (keyIndex<20) {
            keyTable[keyIndex]=decodeText((new StringBuffer())
                .append("")
                .append((char) keyTable[keyIndex]).toString()).charAt(0);
        }
        keyIndex++;
    }

    /**
     * Casts midlet to MaJiang, so it throws if another MIDlet created this canvas; resumeGame then
     * shows the game screen.
     */
    public final void notifyMidlet() throws Exception {
        ((MaJiang) midlet).pauseGame();
        ((MaJiang) midlet).resumeGame();
    }


    protected final void paint(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.setColor(0xffffff);
        // The image is centred on both axes; with no image the screen stays plain black.
        if (logo!=null) graphics.drawImage(logo, getWidth()/2, getHeight()/2, Graphics.HCENTER|Graphics.VCENTER);
    }

    // Checks the SHA-1 digest of the payload and decrypts it with an RC4 key derived from the header.
    private final byte[] decryptPayload(byte[] key, byte[] payload) {
        int length=payload.length;
        // Minimum 36 bytes: an 8-byte header, an 8-byte size and marker, and a 20-byte digest,
        // leaving room for an empty body.
        if (length<36||payload[0]!=version) {
            throw new IllegalArgumentException();
        }
        resetHash();
        // RC4 key is the 20-byte SHA-1 of header bytes 1 to 7 followed by the 16-byte key.
        updateHash(payload, 1, 7);
        updateHash(key, 0, key.length);
        initRc4Key(digest());
        byte[] plain=new byte[length-8];
        rc4Transform(payload, 8, plain, 0, length-8);
        resetHash();
        updateHash(payload, 0, 8);
        // The stored digest covers the raw 8-byte header plus all plaintext before the digest; for
        // a 100-byte payload it sits at plain[72..91] and the body is plain[8..71], 64 bytes.
        updateHash(plain, 0, length-28);
        byte[] check=digest();
        for (int i=0; i<20; i++) {
            if (check[i]!=plain[(length-28)+i]) {
                throw new IllegalArgumentException();
            }
        }
        int size=readInt(plain, 0);
        int marker=readInt(plain, 4);
        // Result length comes from the stored size, while the copy always moves length-36 bytes,
        // so a larger size leaves zero bytes at the end and a smaller one makes arraycopy throw.
        byte[] result=new byte[size];
        // The marker must be -1, meaning all four bytes are 0xFF.
        if (marker==-1) {
            System.arraycopy(plain, 8, result, 0, length-36);
            return result;
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Loads the SHA-1 starting values and fresh buffers; needed before each new digest because
     * finishDigest drops the buffers.
     */
    private final void resetHash() {
        hashA=0x67452301;
        hashB=0xefcdab89;
        hashC=0x98badcfe;
        hashD=0x10325476;
        byteCount=0L;
        bufferLength=0;
        hashE=0xc3d2e1f0;
        block=new byte[64];
        words=new int[80];
    }

    /**
     * Tops up a partly filled block first, hashes whole 64-byte chunks straight from data, and
     * buffers the rest; with 7 bytes pending and 16 more, fill is 57, so all 16 are buffered and
     * bufferLength becomes 23.
     */
    private final void updateHash(byte[] data, int offset, int length) {
        if (bufferLength>0) {
            int fill=64-bufferLength;
            if (length>=fill) {
                System.arraycopy(data, offset, block, bufferLength, fill);
                hashBlock(block, 0);
                bufferLength=0;
                offset+=fill;
                length-=fill;
            }
        }
        for (; length>=64; length-=64) {
            hashBlock(data, offset);
            offset+=64;
        }

        System.arraycopy(data, offset, block, bufferLength, length);
        bufferLength+=length;
    }

    /**
     * Afterwards block is null, so updateHash fails until resetHash is called again.
     */
    private final byte[] digest() {
        byte[] hash=new byte[20];
        finishDigest(hash, 0);
        return hash;
    }

    /**
     * With 23 bytes pending: bits is byteCount+184, 0x80 goes at index 23, zeros fill up to 55 and
     * the 64-bit bit length fills 56 to 63, one block; more than 55 pending bytes need an extra
     * block.
     */
    private final void finishDigest(byte[] out, int offset) {
        if (block!=null) {
            int n=bufferLength;
            long bits=byteCount+(n<<3);
            block[n++]=-128;
            if (n>56) {
                for (; n<64; n++) {
                    block[n]=0;
                }

                hashBlock(block, 0);
                n=0;
            }
            for (; n<56; n++) {
                block[n]=0;
            }

            writeInt(block, 56, (int) (bits>>32));
            writeInt(block, 60, (int) bits);
            hashBlock(block, 0);
            block=null;
            words=null;
        }
        // A second call, with block already null, just writes out the same state again.
        writeInt(out, offset, hashA);
        writeInt(out, offset+4, hashB);
        writeInt(out, offset+8, hashC);
        writeInt(out, offset+12, hashD);
        writeInt(out, offset+16, hashE);
    }

    private final void hashBlock(byte[] data, int offset) {
        int[] w=words;
        for (int i=0; i<16; i++) {
            // Reads 16 big-endian words; the masks stop sign extension of the lower three bytes.
            w[i]=data[offset]<<24|(data[offset+1]&0xff)<<16|(data[offset+2]&0xff)<<8|data[offset+3]&0xff;
            offset+=4;
        }

        // Expands to 80 words, each the XOR of four earlier words rotated left by one bit.
        for (int i=16; i<80; i++) {
            int x=(w[i-3]^w[i-8]^w[i-14]^w[i-16]);
            w[i]=x<<1|x>>>31;
        }

        int a=hashA;
        int b=hashB;
        int c=hashC;
        int d=hashD;
        int e=hashE;
        int i;
        // Four stages of 20 rounds, each with its own mixing function and constant; the results
        // are added into the running state.
        for (i=0; i<20; i++) {
            int t=(a<<5|a>>>27)+(b&c|~b&d)+e+w[i]+0x5a827999;
            e=d;
            d=c;
            c=b<<30|b>>>2;
            b=a;
            a=t;
        }

        for (; i<40; i++) {
            int t=(a<<5|a>>>27)+(b^c^d)+e+w[i]+0x6ed9eba1;
            e=d;
            d=c;
            c=b<<30|b>>>2;
            b=a;
            a=t;
        }

        for (; i<60; i++) {
            int t=(a<<5|a>>>27)+(b&c|b&d|c&d)+e+w[i]+0x8f1bbcdc;
            e=d;
            d=c;
            c=b<<30|b>>>2;
            b=a;
            a=t;
        }

        for (; i<80; i++) {
            int t=(a<<5|a>>>27)+(b^c^d)+e+w[i]+0xca62c1d6;
            e=d;
            d=c;
            c=b<<30|b>>>2;
            b=a;
            a=t;
        }

        hashA+=a;
        hashB+=b;
        hashC+=c;
        hashD+=d;
        hashE+=e;
        byteCount+=512L;
    }

    /**
     * Writes value big-endian, most significant byte first.
     */
    private static void writeInt(byte[] out, int offset, int value) {
        out[offset]=(byte) (value>>>24);
        out[offset+1]=(byte) (value>>>16);
        out[offset+2]=(byte) (value>>>8);
        out[offset+3]=(byte) value;
    }

    private final void rc4Transform(byte[] src, int srcOffset, byte[] dst,
        int dstOffset, int length) {
        int i=rc4I;
        int j=rc4J;
        for (int n=0; n<length; n++) {
            i=i+1&0xff;
            // Masking with 0xff turns signed byte sums into indices 0 to 255, which gives the same
            // result as unsigned arithmetic.
            j=j+rc4State[i]&0xff;
            byte tmp=rc4State[i];
            rc4State[i]=rc4State[j];
            rc4State[j]=tmp;
            dst[dstOffset+n]=(byte) (src[srcOffset+n]^rc4State[rc4State[i]+rc4State[j]&0xff]);
        }

        rc4I=i;
        rc4J=j;
    }

    /**
     * Builds the permutation from a key of any nonzero length, cycling through it; an empty key
     * makes i%key.length divide by zero.
     */
    private final void initRc4Key(byte[] key) {
        for (int i=0; i<256; i++) {
            rc4State[i]=(byte) i;
        }

        int j=0;
        for (int i=0; i<256; i++) {
            j=j+rc4State[i]+key[i%key.length]&0xff;
            byte tmp=rc4State[i];
            rc4State[i]=rc4State[j];
            rc4State[j]=tmp;
        }

        rc4I=0;
        rc4J=0;
    }

    /**
     * Works in place, continuing the current keystream.
     */
    private final void applyRc4(byte[] data, int offset, int length) {
        rc4Transform(data, offset, data, offset, length);
    }

    /**
     * Assembles four bytes big-endian into a signed int.
     */
    private static int readInt(byte[] data, int offset) {
        return (data[offset]&0xff)<<24|(data[offset+1]&0xff)<<16|(data[offset+2]&0xff)<<8|data[offset+3]&0xff;
    }


    /**
     * Index 0 names the image resource, indexes 1 and 2 give the two key halves; each is passed
     * through decodeText where it is used.
     */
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
            // Masks cycle 48, 105, 50, 80, 53 by position, so position 6 uses 105; XOR is its own
            // inverse, so unmasking twice returns the input.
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

    /**
     * Character i is decremented and then XOR-ed with i, so "BC" gives 'A' from 66-1 and 'C' from
     * (67-1)^1, that is "AC".
     */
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
