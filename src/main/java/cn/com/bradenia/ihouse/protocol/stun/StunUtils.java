/*
 * Turns binary messages into readable text. main reads file names from standard input, and handle
 * copies each file to a "-parsed" file while collecting the hex pairs that follow "::" into buff.
 * parse then decodes buff with Message.parse, and print writes a labelled dump of the header and
 * attributes into the same output. All printing helpers write to the static sOut, which print
 * replaces and leaves set. check separately verifies a message's trailing digest or signature.
 */
package cn.com.bradenia.ihouse.protocol.stun;

import cn.com.bradenia.ihouse.crypto.Digest;
import cn.com.bradenia.ihouse.crypto.DigitalSignature;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.Key;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * 
 * 类StunUtils.java的实现描述：信息转换成文本
 * 
 */
public class StunUtils {
    /**
     * Target of every printing helper; print sets it and it stays set until the next call.
     */
    private static PrintStream sOut = System.out;
    /**
     * Collects the bytes of the message currently being read, at most 1000 per message.
     */
    private static ByteBuffer  buff = ByteBuffer.allocate(1000);

    /**
     * 验证完整性
     * @param msg
     * @param attr
     * @param key
     * @return boolean
     */
    public static boolean check(byte[] msg, Attribute attr, Key key) {
        boolean ret = false;
        // msg must end with attr: the range checked is every byte before its last attr.length
        // bytes, matching how the write methods append it. Only types 64 and 96 can yield true.
        switch (attr.type) {
            case 64:
                ret = Digest.isEqual(msg, 0, msg.length - attr.length, (byte[]) attr.getValue());
                break;
            case 80:
                break;
            case 96:
                // The key is cast to PublicKey inside the try, so another key type lands in the
                // catch and the result stays false.
                if (key == null) {
                    System.err.println("stun message check : key is null\n");
                    ret = false;
                } else {
                    try {
                        ret = DigitalSignature.checkSignature(msg, 0, msg.length - attr.length,
                                (PublicKey) key, (byte[]) attr.getValue());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                ret = false;
        }
        return ret;
    }

    /**
     * 输出Stun消息
     * @param name
     * @param msg Stun消息
     * @param out Stun消息输出流
     * @return void
     */
    public static void print(String name, Message msg, PrintStream out) {
        // Replacing sOut sends all helper output from this and later calls to out.
        sOut = out;
        out.println(name + ":");
        if (msg != null) {
            PrintHeader(msg);
            printPayload(msg.getPayload());
        }
    }

    private static void pf(String text) {
        // Labels get a colon except the single-space label printToHex passes for continuation
        // lines; the comparison is by reference and matches that literal. Each label is padded to
        // 20 characters so values line up.
        if (text != " ") text = text + ":";
        sOut.printf("##   %-20s", text);
    }

    private static void PrintHeader(Message msg) {
        pf("Type");
        int type = msg.getMessageMethod();
        switch (type) {
            case 1:
                sOut.print("Binding");
                break;
            case 2:
                sOut.print("Registering");
                break;
            case 4:
                sOut.print("Probing");
                break;
            case 8:
                sOut.print("Authenticating");
                break;
        }

        switch (msg.getMessageClass()) {
            case 0:
                sOut.print("Request");
                break;
            case 1:
                sOut.print("SuccessResponse");
                break;
            case 2:
                sOut.print("FailureResponse");
                break;
            case 3:
                sOut.print("Indication");
                break;
        }
        sOut.println();
        pf("Length");
        // Prints the re-serialized size, vLength + 20, not the number of bytes read from the file.
        sOut.print(msg.getBytes().length);
        sOut.println();
        byte[] id = msg.getTransactionID();
        pf("TransactionID");
        printToHex(id, sOut);
        sOut.println();
    }

    private static void printToHex(final byte[] data, PrintStream out) {
        int length = data.length;
        for (int i = 0; i < length; i++) {
            // Breaks after every 12 bytes and indents with a blank label, e.g. 20 bytes print as
            // 12, then 8 on the next line.
            if ((i % 12 == 0) && (i != 0)) {
                out.println();
                pf(" ");
            }
            out.printf("%02x ", data[i]);
        }
    }

    /**
     * 输出有效载荷
     * @param payload
     * @return void
     */
    public static void printPayload(ArrayList<Attribute> payload) {
        // getPayload gives null when there are no attributes, so not even the count is printed.
        if (payload != null) {
            int count = payload.size();
            pf("Payload(" + count + ")");
            sOut.println();
            Iterator<Attribute> attrs = payload.iterator();
            int index = 0;
            while (attrs.hasNext()) {
                Attribute tmp = attrs.next();
                printAttribute(tmp, index++);
                sOut.println();
            }
        }
    }

    /**
     * 输出属性
     * @param attr 属性
     * @param n 索引
     * @return void
     */
    public static void printAttribute(Attribute attr, int n) {
        // Known types print a label and a hex or address value; other types print nothing, and an
        // error code outside the three listed prints only its label.
        switch (attr.type) {
            case 6: {
                AttrBytes name = (AttrBytes) attr;
                pf(" " + n + ". Name");
                printToHex(name.getValue(), sOut);
                break;
            }
            case 7: {
                AttrBytes pass = (AttrBytes) attr;
                pf(" " + n + ". Password");
                printToHex(pass.getValue(), sOut);
                break;
            }
            case 9: {
                AttrErrorCode errorCode = (AttrErrorCode) attr;
                pf(" " + n + ". ErrorCode");
                switch (errorCode.getValue()) {
                    case 1074:
                        sOut.print("Password invalid");
                        break;
                    case 1121:
                        sOut.print("Offline");
                        break;
                    case 1122:
                        sOut.print("Gateway abnormal!");
                        break;
                }
                break;
            }
            case 32: {
                AttrXorAddress mapped = (AttrXorAddress) attr;
                pf(" " + n + ". MappedAddress");
                sOut.print(mapped.getValue().toString());
                break;
            }
            case 33: {
                AttrXorAddress local = (AttrXorAddress) attr;
                pf(" " + n + ". LocalAddress");
                sOut.print(local.getValue().toString());
                break;
            }
            case 35: {
                AttrBytes macAddress = (AttrBytes) attr;
                pf(" " + n + ". MacAddress");
                printToHex(macAddress.getValue(), sOut);
                break;
            }
            case 48: {
                AttrBytes gid = (AttrBytes) attr;
                pf(" " + n + ". GID");
                printToHex(gid.getValue(), sOut);
                break;
            }
            case 64: {
                AttrBytes digest = (AttrBytes) attr;
                pf(" " + n + ". Digest");
                printToHex(digest.getValue(), sOut);
                break;
            }
            case 96: {
                AttrBytes signature = (AttrBytes) attr;
                pf(" " + n + ". Signature");
                printToHex(signature.getValue(), sOut);
                break;
            }
            case 112: {
                AttrBytes cert = (AttrBytes) attr;
                pf(" " + n + ". Certificate");
                printToHex(cert.getValue(), sOut);
                break;
            }
            case 118: {
                AttrBytes psk = (AttrBytes) attr;
                pf(" " + n + ". PSK");
                printToHex(psk.getValue(), sOut);
                break;
            }
            case 80: {
                AttrBytes mac = (AttrBytes) attr;
                pf(" " + n + ". MAC");
                printToHex(mac.getValue(), sOut);
                break;
            }
        }
    }

    /**
     * 测试
     * @param args
     * @return void
     */
    public static void main(String[] args) {
        // Each outer round reads one file name, ended by newline or tab, and processes it; the
        // inner loop runs once, its continue only retrying after a read error.
        boolean exit = false;
        InputStreamReader reader = new InputStreamReader(System.in);
        while (!exit) {
            String arg = "";
            while (true) {
                try {
                    int c;
                    while ((c = reader.read()) != -1 && c != '\n' && c != '\t') {
                        arg += (char) c;
                    }
                    // end of input: stop after this file name
                    if (c == -1) exit = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    continue;
                }
                if (arg.equals("exit") || arg.equals("exit\r")) {
                    exit = true;
                }
                InputStreamReader in = null;
                FileOutputStream out = null;
                // Drops a trailing carriage return so names from input with CRLF line ends still
                // open.
                arg = arg.split("\r")[0];
                try {
                    in = new InputStreamReader(new FileInputStream(arg), "UTF-8");
                    out = new FileOutputStream(arg + "-parsed");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (FileNotFoundException e) {
                    System.out.println("File Not Found!");
                }
                // Output is opened only after input succeeds, so when only the output fails the
                // input is still closed.
                if (in != null && out != null) {
                    handle(in, out);
                    try {
                        in.close();
                        out.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
        }
    }

    private static void handle(InputStreamReader in, FileOutputStream out) {
        // first marks a single ':' just seen; a second ':' right after it switches isMessage on
        // and empties buff. Outside a message each character is copied to out as read.
        boolean first = false, isMessage = false;
        try {
            while (true) {
                int readValue = in.read();
                if (readValue == -1) break;
                char c = 0;
                try {
                    c = (char) readValue;
                    if (!isMessage) out.write(c);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                if (isMessage) {
                    // Whitespace inside a message is copied and skipped, so pairs may be spaced or
                    // wrapped, e.g. "00 01" yields bytes 0x00 and 0x01.
                    if (c == ' ' || c == '\n' || c == '\t' || c == '\r' || c == '\t') { out.write(c); continue; }
                    int nextChar = in.read();
                    try {
                        // Two characters are read as one hex byte; the first pair that is not hex
                        // ends the message, and the collected bytes are parsed and dumped before
                        // the pair itself is copied.
                        int value = Integer.parseInt(c + "" + (char) nextChar, 16);
                        byte byteValue = (byte) (value & 0xFF);
                        buff.put(byteValue);
                    } catch (NumberFormatException e1) {
                        isMessage = false;
                        parse(out);
                    }
                    // Hex text is copied too, so the output keeps the original text with the dump
                    // inserted where the message ends.
                    out.write(c);
                    if (nextChar == -1) break;
                    out.write(nextChar);
                }
                // "::" starts a hex-encoded message
                if (c == ':') {
                    if (first) {
                        first = false;
                        isMessage = true;
                        ((Buffer) buff).clear();
                        continue;
                    }
                    else {
                        first = true;
                        isMessage = false;
                        continue;
                    }
                }
                else if (first) {
                    first = false;
                    continue;
                }
            }
            // A message still open at end of input is parsed as well.
            if (isMessage) parse(out);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    private static void parse(FileOutputStream out) {
        // Decoding starts at index 0 of the backing array; how many bytes are read is set by the
        // header's length field, not by buff's position.
        byte[] bs = buff.array();
        try {
            Message msg = Message.parse(bs, 0);
            // A null header yields a null message, which prints nothing.
            if (msg == null) return;
            PrintStream o = new PrintStream(out);
            print("STUN", msg, o);
        } catch (StunProtocolException e) {
            e.printStackTrace();
        } finally {
            ((Buffer) buff).clear();
        }
    }
}
