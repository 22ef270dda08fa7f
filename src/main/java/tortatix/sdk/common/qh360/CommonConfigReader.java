/*
 * Supplies the channel's init parameters: it reads the boolean orientation flag from the init JSON
 * and stores it as a string Param under the same key.
 */
package tortatix.sdk.common.qh360;

import android.content.Context;

import com.tortatix.sdk.core.config.ConfigReader;
import com.tortatix.sdk.core.param.Param;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonConfigReader extends ConfigReader {

    public final static String ORIENTATION = "orientation";

    /**
     * 构造方法，根据Android的SDK加载配置参数
     *
     * @param context 上下文对象
     */
    public CommonConfigReader(Context context) {
        super(context);
    }

    /**
     * 读取通用配置参数
     * {"orientation": true}
     *
     * @param initJson json内容
     * @return json解析后的通用SDK配置参数
     * @throws JSONException json解析异常
     */
    @Override
    protected HashMap<String, Param> readChannelInitParams(JSONObject initJson) throws JSONException {
        HashMap<String, Param> initParams = new HashMap<String, Param>();
        // A missing or non-boolean value makes getBoolean throw JSONException instead of falling
        // back to a default. For example, {"orientation": true} is stored as "true".
        initParams.put(ORIENTATION,
                new Param(ORIENTATION, String.valueOf(initJson.getBoolean(ORIENTATION)), true));
        return initParams;
    }
}
