/*
 * Builds and tears down the gateway's components on Android: five SQLite stores, three PLC
 * services, one XML service, and the PLC, XML and main bundles that use them. onStart creates the
 * stores first, then the PLC bundle, the XML bundle and finally the main bundle, because each
 * bundle is bound to objects made in earlier steps. onDestroy works the other way, deactivating
 * and unbinding the bundles before closing the stores they use. The fields carry state from one
 * pass to the other, so onDestroy assumes onStart has already run.
 */
package cn.com.bradenia.ihouse.gateway.box;

import android.content.Context;

import cn.com.bradenia.gateway.android.usb.UsbContainer;
import cn.com.bradenia.ihouse.PlcService.PlcService;
import cn.com.bradenia.ihouse.XmlService.XmlService;
import cn.com.bradenia.ihouse.XmlService.main.XmlBundle;
import cn.com.bradenia.ihouse.gateway.MainBundle;
import cn.com.bradenia.ihouse.internal.SQLite.device.DevSQLiteImpl;
import cn.com.bradenia.ihouse.internal.SQLite.para.ParaSQLiteImpl;
import cn.com.bradenia.ihouse.internal.SQLite.room.RoomSQLiteImpl;
import cn.com.bradenia.ihouse.internal.SQLite.timing.TimingSQLiteImpl;
import cn.com.bradenia.ihouse.internal.SQLite.userdata.UserdataSQLiteImpl;
import cn.com.bradenia.ihouse.main.PlcBundle;
import cn.com.bradenia.ihouse.service.IServiceType;
import cn.com.bradenia.ihouse.util.DBGMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BootStrap {

	private Context ctx;
	private ParaSQLiteImpl paraSQLite;		//para.db
	private DevSQLiteImpl devSQLite;		//dev.db
	private RoomSQLiteImpl roomSQLite;		//room.db
	private TimingSQLiteImpl timingSQLite;	//timing.db
	private UserdataSQLiteImpl userdataSQLite;		//userdata.db
	private PlcService plcAppService, plcNetService, plcTransService;
	private XmlService xmlService;
	private PlcBundle plcBundle;
	private MainBundle mainBundle;
	private XmlBundle xmlBundle;
	private UsbContainer usbContainer;
	private final static String version = "ESHG-TB-WJ-V(v1.0)-2015-01-09";

	public BootStrap(Context ctx, UsbContainer usbContainer) {
		this.ctx = ctx;
		this.usbContainer = usbContainer;
	}

	public void onStart() {
		startSQLiteBundle();
		startPlcBundle();
		startXmlBundle();
		startMainBundle();
	}

	public void onDestroy() {
		destroyMainBundle();
		destroyPlcBundle();
		destroyXmlBundle();
		destroySQLiteBundle();
	}

	/**
	 * Runs last in onDestroy so that no bundle is still bound to a store when it is closed;
	 * setting the fields to null lets the stores be collected.
	 */
	private void destroySQLiteBundle() {
		paraSQLite.close();
		devSQLite.close();
		roomSQLite.close();
		timingSQLite.close();
		userdataSQLite.close();

		paraSQLite = null;
		devSQLite = null;
		roomSQLite = null;
		timingSQLite = null;
		userdataSQLite = null;
	}

	/**
	 * Its store references are still open here because destroySQLiteBundle runs after it.
	 */
	private void destroyXmlBundle() {
		xmlBundle.deactivate();

		xmlBundle.unbindDevSQLite(devSQLite);
		xmlBundle.unbindParaSQLite(paraSQLite);
		xmlBundle.unbindRoomSQLite(roomSQLite);
		xmlBundle.unbindTimingSQLite(timingSQLite);
		xmlBundle.unbindUserdataSQLite(userdataSQLite);
		xmlBundle.unbindService(xmlService);

		xmlService = null;
	}

	/**
	 * Goes first because the main bundle is bound to the PLC and XML services, and the later steps
	 * set those fields to null; unbinding afterwards would pass null.
	 */
	private void destroyMainBundle() {
		mainBundle.deactivate();

		mainBundle.unbindDevSQLite(devSQLite);
		mainBundle.unbindParaSQLite(paraSQLite);
		mainBundle.unbindService(plcAppService);
		mainBundle.unbindService(plcNetService);
		mainBundle.unbindService(plcTransService);
		mainBundle.unbindService(xmlService);
	}

	private void destroyPlcBundle() {
		plcBundle.deactivate();
		plcBundle.unbindDevSQLite(devSQLite);
		plcBundle.unbindParaSQLite(paraSQLite);
		plcBundle.unbindTimingSQLite(timingSQLite);
		plcBundle.unbindUserdataSQLite(userdataSQLite);
		plcBundle.unbindUsbContainer(usbContainer);
		plcBundle.unbindService(plcAppService);
		plcBundle.unbindService(plcNetService);
		plcBundle.unbindService(plcTransService);

		// These are cleared only after the PLC bundle has released them; the main bundle was
		// already unbound from the same services.
		usbContainer = null;
		plcAppService = null;
		plcNetService = null;
		plcTransService = null;
	}

	private void startSQLiteBundle() {

		// para.db has to exist before ParaSQLiteImpl opens it, so a missing file is seeded first.
		checkParadb();

		paraSQLite = new ParaSQLiteImpl(ctx);
		devSQLite = new DevSQLiteImpl(ctx);
		roomSQLite = new RoomSQLiteImpl(ctx);
		timingSQLite = new TimingSQLiteImpl(ctx);
		userdataSQLite = new UserdataSQLiteImpl(ctx);
	}

	/**
	 * Copies the bundled para.db asset into the app's database path when no file exists there yet,
	 * creating parent directories if needed, and never overwrites an existing file. IO errors are
	 * only logged, so startup continues and the stores open whatever is on disk.
	 */
	private void checkParadb() {
		try {
			DBGMessage.println("checkParadb");
			File f = ctx.getDatabasePath("para.db");
			if(!f.exists()) {
				DBGMessage.println(f.getParent());
				File path = new File(f.getParent());
				if(!path.exists()) {
					path.mkdirs();
				}
				
				DBGMessage.println("para.db path : " + f.getPath());
				InputStream is = ctx.getResources().getAssets().open("para.db");
				DBGMessage.println(is.toString());
				FileOutputStream fos = new FileOutputStream(f);
				
				byte[] buffer = new byte[7 * 1024];//or other buffer size  
				int count = 0;  
				// read returns -1 at the end of the stream, which ends the copy.
				while ((count = is.read(buffer)) > 0)   {  
					fos.write(buffer, 0, count);  
				}  
				fos.close();  
				is.close();  
			} else {
				DBGMessage.println(f.getPath() + " already exist!");
			}
			
		} catch (IOException e) {
			DBGMessage.printExcepiton(e);
		}
	}

	private void startPlcBundle() {
		plcAppService = new PlcService(IServiceType.PLC_APP2APP);
		plcNetService = new PlcService(IServiceType.PLC_APP2NET);
		plcTransService = new PlcService(IServiceType.PLC_TRANSPARENT);

		plcBundle = new PlcBundle();
		plcBundle.bindUsbContainer(usbContainer);
		plcBundle.bindDevSQLite(devSQLite);
		plcBundle.bindParaSQLite(paraSQLite);
		plcBundle.bindTimingSQLite(timingSQLite);
		plcBundle.bindUserdataSQLite(userdataSQLite);

		plcBundle.bindService(plcAppService);
		plcBundle.bindService(plcNetService);
		plcBundle.bindService(plcTransService);

		plcBundle.activate();
	}

	/**
	 * Runs after startPlcBundle and startXmlBundle because it binds the PLC and XML services they
	 * create; called earlier, it would bind null fields.
	 */
	private void startMainBundle() {
		mainBundle = new MainBundle(version);
		mainBundle.bindParaSQLite(paraSQLite);
		mainBundle.bindDevSQLite(devSQLite);
		mainBundle.bindService(xmlService);
		mainBundle.bindService(plcAppService);
		mainBundle.bindService(plcNetService);
		mainBundle.bindService(plcTransService);

		mainBundle.activate();// activte the main bundle later while other
								// bundle start
	}

	private void startXmlBundle() {
		xmlService = new XmlService(IServiceType.XML_SERVICE);
		xmlBundle = new XmlBundle();
		xmlBundle.bindDevSQLite(devSQLite);
		xmlBundle.bindParaSQLite(paraSQLite);
		xmlBundle.bindRoomSQLite(roomSQLite);
		xmlBundle.bindService(xmlService);
		xmlBundle.bindTimingSQLite(timingSQLite);
		xmlBundle.bindUserdataSQLite(userdataSQLite);

		xmlBundle.activate();
	}
}
