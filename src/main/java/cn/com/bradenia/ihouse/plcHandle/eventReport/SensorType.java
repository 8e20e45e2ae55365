/*
 * Maps the sensor type code found in a report's data[0] to one of two known sensor kinds; getItem
 * returns null for any other code.
 */
package cn.com.bradenia.ihouse.plcHandle.eventReport;

enum SensorType {
    BODY_SENSOR(0x09),LIGHT_SENSOR(0x05);
    private int type;
    private SensorType(int type){
        this.type = type;
    }
    public int getType(){
        return type;
    }
    public static SensorType getItem(int type){
        for(SensorType t : SensorType.values()){
            if(t.type == type)
                return t;
        }
        return null;
    }
}
