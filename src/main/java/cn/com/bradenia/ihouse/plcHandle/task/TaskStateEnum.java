/*
 * Lists the lifecycle states of a queued PLC task, each with a numeric code and a readable
 * message.
 */
package cn.com.bradenia.ihouse.plcHandle.task;

public enum TaskStateEnum {
    BEGINING(0, "Task is begining!"),
    RUNNING(1, "Task is running!"),
    SUCCESS(2, "Task is success!"),
    TIMEOUT(3, "Task is timeout!"),
    ABNORMAL(4, "Task is abnormal!");
    
    private String value = "";

    private int type = 0;

    private TaskStateEnum(int type, String value) {
        this.type = type;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public int getType() {
        return this.type;
    }

    /**
     * Looks up a state by linear search on its numeric code. An unknown code such as 5 returns
     * null, so callers must check the result before use.
     */
    static public TaskStateEnum getItem(int type) {
        for (TaskStateEnum op : TaskStateEnum.values()) {
            if (op.type == type) {
                return op;
            }
        }
        return null;
    }
}
