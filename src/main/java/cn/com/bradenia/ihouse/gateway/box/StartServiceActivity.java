/*
 * Starts UsbService and finishes straight away, so the activity never stays on screen.
 */
package cn.com.bradenia.ihouse.gateway.box;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.com.bradenia.ihouse.util.DBGMessage;

public class StartServiceActivity extends Activity{
	private String TAG = "StartServiceActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DBGMessage.println(TAG+"onCreate entered");
		Intent service = new Intent(this,UsbService.class);
		startService(service);
		finish();
		DBGMessage.println(TAG+"onCreate exited");
	}
		
}
