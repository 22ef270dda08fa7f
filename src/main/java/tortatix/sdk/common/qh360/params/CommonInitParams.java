/*
 * Adds no extra init parameters: addExtraParams returns the very map it receives, with nothing
 * added or removed.
 */
package tortatix.sdk.common.qh360.params;

import com.tortatix.sdk.core.param.BaseInitParams;

import java.util.HashMap;

public class CommonInitParams extends BaseInitParams {
	@Override
	public HashMap<String, String> addExtraParams(HashMap<String, String> params) {
		return params;
	}
}
