/*
 * Carries a custom RongIM message as a JSON object with optional message and extra strings. encode
 * writes it as UTF-8 bytes, and the byte-array constructor parses those bytes back. CREATOR
 * rebuilds an instance from a Parcel by feeding its byte array to that same constructor.
 */
package cn.solrafen.application.rongim.message;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

import io.rong.imlib.model.MessageContent;
import io.rong.imlib.MessageTag;

/**
 * 自定义融云消息: 好友请求被拒绝. 内容为 JSON {"message": 提示文字, "extra": 附加信息},
 * 需在 Application 中 RongIM.registerMessageType(DeAgreedFriendRequestMessage.class) 注册.
 */
@MessageTag(value = "DE:DeAgreedFriendRequestMessage", flag = MessageTag.ISCOUNTED)
public class DeAgreedFriendRequestMessage extends MessageContent {

    private static final String TAG = "DeAgreedFriendRequestMessage";

    /** 提示文字 */
    private String message;
    /** 附加信息 */
    private String extra;

    public DeAgreedFriendRequestMessage(String message) {
        this.message = message;
    }

    /**
     * 由 encode() 得到的字节解码
     */
    public DeAgreedFriendRequestMessage(byte[] data) {
        super(data);
        try {
            JSONObject json = new JSONObject(new String(data, "UTF-8"));
            // optString with a null fallback leaves a field null when its key is missing, so a
            // round trip keeps null fields null instead of turning them into empty strings.
            message = json.optString("message", null);
            extra = json.optString("extra", null);
        } catch (JSONException | UnsupportedEncodingException e) {
            // When the bytes fail to parse, the error is logged and both fields stay null; the
            // constructor does not throw.
            Log.e(TAG, "decode error", e);
        }
    }

    public static DeAgreedFriendRequestMessage obtain(String message) {
        return new DeAgreedFriendRequestMessage(message);
    }

    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        try {
            // putOpt skips a null value, so a missing extra is simply absent, giving for example
            // {"message":"..."}.
            json.putOpt("message", message);
            json.putOpt("extra", extra);
            return json.toString().getBytes("UTF-8");
        } catch (JSONException | UnsupportedEncodingException e) {
            Log.e(TAG, "encode error", e);
            return null;
        }
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public static final Creator<DeAgreedFriendRequestMessage> CREATOR = new Creator<DeAgreedFriendRequestMessage>() {
        @Override
        public DeAgreedFriendRequestMessage createFromParcel(android.os.Parcel source) {
            // The parcel must hold a byte array in the same JSON form that encode produces.
            return new DeAgreedFriendRequestMessage(source.createByteArray());
        }

        @Override
        public DeAgreedFriendRequestMessage[] newArray(int size) {
            return new DeAgreedFriendRequestMessage[size];
        }
    };
}
