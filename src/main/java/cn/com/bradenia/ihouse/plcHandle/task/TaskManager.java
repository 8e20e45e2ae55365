/*
 * Keeps one process-wide list of PLC tasks and drives it in order. addTask appends to the list.
 * checkQueue, the watchdog, sends the head task as an interface frame and later times it out.
 * recieveTaskAnswer completes the running head when a frame arrives, and checkQueueMemberTimeout
 * drops waiting tasks behind the head that have aged out. Only index 0 is ever sent or set RUNNING
 * here, so one exchange with the PLC is in progress at a time. Failed or expired tasks that expect
 * an answer get an error payload delivered upward through PlcHandler.
 */
package cn.com.bradenia.ihouse.plcHandle.task;

import cn.com.bradenia.ihouse.PlcService.ErrorCodeEnum;
import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.plcHandle.PlcHandler;
import cn.com.bradenia.ihouse.plcHandle.PlcPara;
import cn.com.bradenia.ihouse.plcHandle.PlcState;
import cn.com.bradenia.ihouse.plcHandle.task.app2net.ClientCancleScanningTask;
import cn.com.bradenia.ihouse.plcHandle.task.app2net.ClientObtainDeviceTypeTask;
import cn.com.bradenia.ihouse.plcHandle.task.app2net.ClientStartScanningTask;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.InterfaceProtocol;
import cn.com.bradenia.ihouse.service.Payload;
import cn.com.bradenia.ihouse.util.DBGMessage;

import java.util.ArrayList;
import java.util.List;

public class TaskManager {
    /**
     * Created eagerly; the private constructor leaves getInstance as the only way to reach the
     * queue.
     */
    private static final TaskManager _manager = new TaskManager();

    private final ArrayList<Task> _queue = new ArrayList<Task>();

    private TaskManager() {
    };

    public static TaskManager getInstance() {
        return _manager;
    }

    /**
     * Starts at index 1 because the head may already be RUNNING, and its timeout is judged by
     * checkQueue through PlcState rather than by the task's own isTimeout. Each expired waiting
     * task sets the global error code to QUEUING_TIMEOUT, sends an error answer if one is
     * expected, and is removed. The i-- keeps the element that shifts into slot i from being
     * skipped. An SQLiteException propagates out and leaves later tasks unchecked on this pass.
     */
    public void checkQueueMemberTimeout() throws SQLiteException {
        for (int i = 1; i < _queue.size(); i++) { // 从第二个位置开始
            final Task task = _queue.get(i);
            if (task.isTimeout()) {
                task.setState(TaskStateEnum.TIMEOUT);
                PlcPara.ERROR_CODE = ErrorCodeEnum.QUEUING_TIMEOUT.getType();
                if (task.isAnswer()) {
                    PlcHandler.getInstance().upDeliverPayload(task.generateErrAswPayload());
                }
                _queue.remove(i--);
            }
        }
    }

    /**
     * Capacity is PlcPara.TASK_MAX_NUMB. With a limit of 8, the eighth add succeeds (size goes 7
     * to 8) and the ninth is refused (8 >= 8).
     */
    private boolean isFull() {
        if (_queue.size() >= PlcPara.TASK_MAX_NUMB) {

            DBGMessage.println(1, "task queue is full!");
            return true;
        }
        return false;
    }

    public boolean isEmpty() {
        return _queue.size() == 0 ? true : false;
    }

    /**
     * Removes the first element equal to task, then reports upward if it expects an answer. A
     * failure to build that error payload is only logged, and the task has already left the queue.
     */
    public void deleteErrorTask(final Task task) {
        try {
            _queue.remove(task);
            if (task.isAnswer()) {
                PlcHandler.getInstance().upDeliverPayload(task.generateErrAswPayload());
            }
        } catch (SQLiteException e) {
            DBGMessage.printExcepiton(e);
        }
    }

    /*
     * watch dog，检查队首任务
     */
    public void checkQueue() {
        if (this.isEmpty() == true) {

            return;
        }
        final Task task = _queue.get(0);
        // 看当前队列中第一项的连接状态
        try {
            // A RUNNING head has already been sent, so only the PlcState interface timeout can
            // abandon it here. Its reply arrives through recieveTaskAnswer.
            if (task.getState() == TaskStateEnum.RUNNING) {
                // 判断接口是否超时

                if (PlcState.getInstance().checkTimeout()) {
                    task.setState(TaskStateEnum.TIMEOUT);
                    deleteErrorTask(task);
                }
            } else { // 任务处于未开始状态
                // 将任务转为接口包

                final InterfaceProtocol frame = task.generateInterfaceProtocolPacket();
                // A task that cannot build a frame is dropped at once as ABNORMAL; otherwise it
                // would stay at the head and be retried on every pass.
                if (null == frame) {
                    task.setState(TaskStateEnum.ABNORMAL);
                    deleteErrorTask(task);
                    return;
                }

                // 发送包
                boolean ret = PlcState.getInstance().send(frame, task.isStartNetwork());
                // On success the task becomes RUNNING, so the next pass watches its timeout
                // instead of sending it again.
                if (ret == false) {
                    task.setState(TaskStateEnum.ABNORMAL);
                    deleteErrorTask(task);
                } else {
                    task.setState(TaskStateEnum.RUNNING);
                }
            }
        } catch (Exception e) {
            // Any exception while building or sending ends the head as ABNORMAL, so the next task
            // gets its turn.
            task.setState(TaskStateEnum.ABNORMAL);
            deleteErrorTask(task);
        }
    }

    /**
     * Any incoming frame completes the running head task, even if building the reply throws. A
     * start-network task leaves the queue only with an answer (a node that joined); a scan's
     * window ends it.
     */
    public void recieveTaskAnswer(final InterfaceProtocol frame) {
        // Frames that arrive while the head has not been sent yet are ignored.
        if (this.isEmpty() == true || _queue.get(0).getState() != TaskStateEnum.RUNNING) {
            return;
        }
        final Task task = _queue.get(0);
        try {
            final Payload payload = task.generateAswPayload(frame);
            if (task.isStartNetwork() && payload == null) {
                return;
            }
            PlcHandler.getInstance().upDeliverPayload(payload);

        } catch (Exception e) {
            DBGMessage.printExcepiton(e);
        }
        task.setState(TaskStateEnum.SUCCESS);
        _queue.remove(0); // 只要接收到beep 就成功出列，其他异常由watchdog处理
    }

    public boolean addTask(final Task task) {
        // A cancel request first clears queued scan and device-type tasks so it does not wait
        // behind them. It is then queued like any other task, subject to the capacity check.
        if (task instanceof ClientCancleScanningTask) {
            this.cancleScanningTask();
        }
        if (isFull() == true) {
            PlcPara.ERROR_CODE = ErrorCodeEnum.PLCTASKNUMB_OVERFLOW.getType();
            return false;
        }
        _queue.add(task);
        return true;
    }

    public void cancleScanningTask() {
        if (this.isEmpty()) {
            return;
        }
        final List<Integer> delList = new ArrayList<Integer>();
        // Indexes are collected instead of removing inside the loop. Any RUNNING task, whatever
        // its type, triggers plcCommunitcationEnd on PlcState.
        for (int i = 0; i < _queue.size(); i++) {
            final Task item = _queue.get(i);
            if (item instanceof ClientStartScanningTask || item instanceof ClientObtainDeviceTypeTask) {
                delList.add(i);
            }
            if (item.getState() == TaskStateEnum.RUNNING) {
                PlcState.getInstance().plcCommunitcationEnd();
            }
        }
        // 从后往前删除，避免下标偏移
        for (int i = delList.size() - 1; i >= 0; i--) {
            // The (int) cast selects remove(int index); passing the Integer would call
            // remove(Object) and search for an equal element instead.
            _queue.remove((int) delList.get(i));
        }
    }

    /**
     * Returns the head without removing it, or null when the queue is empty.
     */
    public Task getFristTask() {
        if (isEmpty())
            return null;
        return _queue.get(0);
    }
}
