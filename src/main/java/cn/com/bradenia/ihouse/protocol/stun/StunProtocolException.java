/*
 * Checked exception carrying a numeric error code; toString appends that code to the message, so
 * the one-argument constructor, which leaves the message empty, prints as " ErrorCode:1025" for
 * the code the parser uses.
 */
package cn.com.bradenia.ihouse.protocol.stun;

/**
 * 
 * 类StunProtocolException.java的实现描述：STUN协议异常
 * 
 */
public class StunProtocolException extends Exception {

    private static final long serialVersionUID = 1152005686429470430l;
    public int                errorCode        = 0x0000;

    /**
     * 构造方法
     * @param errorCode
     */
    public StunProtocolException(int errorCode) {
        super("");
        this.errorCode = errorCode;
    }

    /**
     * 构造方法
     * @param message 异常消息
     * @param errorCode 错误码
     */
    public StunProtocolException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return (this.getMessage() + " ErrorCode:" + this.errorCode);
    }
}
