/*
 * Local setup phase that sends no PLC request. It makes sure the coordinator and group-target
 * records exist in the device database, loads the control task number and network number from the
 * parameter table, sets the node count, then moves the context to SetCoordinatorMode. request
 * returns null on every path. If a step throws SQLiteException, the error is logged and the phase
 * stays unchanged, so the next request repeats the setup.
 */
package cn.com.bradenia.ihouse.networking;

import cn.com.bradenia.ihouse.SQLite.PlcNodeInfo;
import cn.com.bradenia.ihouse.SQLite.PlcNodeUserInfo;
import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.main.PlcBundle;
import cn.com.bradenia.ihouse.plcHandle.PlcPara;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.InterfaceProtocol;
import cn.com.bradenia.ihouse.protocol.Service.INodeType;
import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.ToolFunc;

public class ObtainBasicPara implements NetworkingPhase {

	@Override
	public InterfaceProtocol request() {
		try {

			checkGatewayPlcNodeAndPANID();
			checkGroupTargetAID();
			obtainCtrlTaskNo(); // 获取遥控任务号
			obtainNetworkNo();

			// Subtracts two for the coordinator and group-target records that the checks above
			// keep in the device table.
			PlcPara.NODE_NUMBER = PlcBundle.getDevSQLite().getPlcNodeNumber() - 2; // 得到网络中节点数

			NetworkingContext.getInstance().setPhase(new SetCoordinatorMode());
		} catch (SQLiteException e) {
			DBGMessage.printExcepiton(e);
		}
		return null;
	}

	@Override
	public void nextPhase() {
		new Exception("this function will never be called").printStackTrace();
	}

	/**
	 * A missing value is created as a single zero byte and stored, so a first run starts with task
	 * number 0.
	 */
	private void obtainCtrlTaskNo() throws SQLiteException {
		byte[] tmp = PlcBundle.getParaSQLite().getValue("CTRL_TASK_NO");
		if (tmp == null) {
			tmp = new byte[1];
			PlcBundle.getParaSQLite().insertRecord("CTRL_TASK_NO", tmp);
		}
		PlcPara.CTRL_TASK_NO = tmp[0];
	}

	private void obtainNetworkNo() throws SQLiteException {
		byte[] tmp = PlcBundle.getParaSQLite().getValue("NETWORK_NO");
		if (tmp == null) {
			tmp = new byte[1];
			PlcBundle.getParaSQLite().insertRecord("NETWORK_NO", tmp);
		}
		PlcPara.NETWORK_NO = tmp[0];
	}

	private void checkGatewayPlcNodeAndPANID() throws SQLiteException {

		// 搜索协调器是否存在
		PlcNodeInfo plcNode = PlcBundle.getDevSQLite().searchPlcNode("AID",
				PlcPara.COORDINATOR_AID);

		PlcNodeUserInfo coordinatorUserInfo = null;

		// No record exists under the coordinator AID: remove every record aliased coordinate, and
		// reuse as the PANID the SID of the last one that still has a node.
		if (plcNode == null) {
			short panid = 0;
			// 删除旧的协调器记录，沿用其PANID
			while (true) {
				if ((coordinatorUserInfo = PlcBundle.getDevSQLite()
						.searchPlcNodeUserInfo("ALIAS", "coordinate")) == null)
					break;
				if ((plcNode = PlcBundle.getDevSQLite().searchPlcNode("AID",
						coordinatorUserInfo.AID)) == null) {
					DBGMessage.println(1,
							"database device info error, aid="
									+ coordinatorUserInfo.AID);

				} else {
					panid = plcNode.SID;
				}
				PlcBundle.getDevSQLite().deletePlcNode(coordinatorUserInfo.AID);
			}
			plcNode = new PlcNodeInfo();
			plcNode.AID = PlcPara.COORDINATOR_AID; // 协调器AID

			// No earlier PANID was found: pick a random one with bit 0x2000 set and the higher
			// bits clear, in the range 0x2000 to 0x3FFF; low 13 random bits of 0x0123 give 0x2123.
			if (panid == 0) {
				panid = (short) (0x2000 | (ToolFunc.random_int() & 0x1fff));
			}

			PlcPara.PANID = panid;
			plcNode.SID = PlcPara.PANID;
			plcNode.JOINING = 1; // 入网中
			plcNode.EID = PlcPara.COORDINATOR_EID; // 网络主节点
			plcNode.GID = 0;
			plcNode.TD = INodeType.COORDINATOR;
			plcNode.REGSUCC = 1;

			coordinatorUserInfo = new PlcNodeUserInfo(plcNode.AID);
			coordinatorUserInfo.ALIAS = "coordinate";
			coordinatorUserInfo.INFO = "bradenia";
			PlcBundle.getDevSQLite().addPlcNode(plcNode, coordinatorUserInfo);
			PlcPara.IS_FIRST_START = true;
		} else {
			// Forces the stored SID into the same range: an SID of 0x4567 gives 0x2567.
			PlcPara.PANID = (short) (0x2000 | (plcNode.SID & 0x1fff));
			PlcBundle.getDevSQLite().updatePlcNodeUserInfo(plcNode.AID,
					"ALIAS", "coordinate");
		}
	}

	/**
	 * Adds the group-target node with its fixed AID and SID when it is missing; errors are logged
	 * here rather than stopping the setup.
	 */
	private void checkGroupTargetAID() {

		try {

			PlcNodeInfo groupTargetAID = PlcBundle.getDevSQLite()
					.searchPlcNode("AID", PlcPara.GROUP_TARGET_AID);
			if (groupTargetAID == null) {
				groupTargetAID = new PlcNodeInfo();
				groupTargetAID.AID = PlcPara.GROUP_TARGET_AID;
				groupTargetAID.SID = PlcPara.GROUP_TARGET_SID;
				PlcNodeUserInfo coordinatorUserInfo = new PlcNodeUserInfo(
						groupTargetAID.AID);
				coordinatorUserInfo.ALIAS = "group target aid";
				coordinatorUserInfo.INFO = "bradenia";
				PlcBundle.getDevSQLite().addPlcNode(groupTargetAID,
						coordinatorUserInfo);
			}

		} catch (SQLiteException e) {
			DBGMessage.printExcepiton(e);
		}

	}

}
