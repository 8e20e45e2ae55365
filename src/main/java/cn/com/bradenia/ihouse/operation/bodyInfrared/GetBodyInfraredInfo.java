/*
 * Reads body infrared records for the bodyInfrared elements of a request and returns them as reply
 * elements. Each element selects every record (aid "all"), every record under one aid (no
 * persion), or one record by aid, persion and light. Results from the elements are appended to one
 * reply list in request order. An invalid parameter stops the loop and replaces the reply with
 * PARA_ERROR, and any exception becomes DATABASE_ERROR.
 */
package cn.com.bradenia.ihouse.operation.bodyInfrared;

import cn.com.bradenia.ihouse.SQLite.BodyInfrared;
import cn.com.bradenia.ihouse.XmlService.ErrCodeEnum;
import cn.com.bradenia.ihouse.XmlService.main.XmlBundle;
import cn.com.bradenia.ihouse.operation.XmlHandler;
import cn.com.bradenia.ihouse.util.DBGMessage;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GetBodyInfraredInfo extends XmlHandler {

    @Override
    public XmlMessage handle(XmlMessage msg) throws Exception {
        NodeList list = msg._list;
        List<Element> elementlist = new ArrayList<Element>();
        MyNodeList aswlist = new MyNodeList();
        for(int i = 0; i < list.getLength(); i++) {
        	Node node = list.item(i);
        	if(node.getNodeName().compareTo("bodyInfrared") == 0) {
        		elementlist.add((Element)node);
        	}
        }
        if(elementlist.size() == 0){
            msg = errHandle(msg, ErrCodeEnum.FORMAT_ERROR);
            return msg;
        }
        try{
            for (int i = 0; i < elementlist.size(); i++) {
                Element e = elementlist.get(i);
                String value = "";
                
                // 检查aid
                value = e.getAttribute("aid");
                if(value.compareTo("") == 0){
                    msg = errHandle(msg, ErrCodeEnum.PARA_ERROR);
                    return msg;
                }
                
                // aid == all
                if(value.compareTo("all") == 0){
                    List<BodyInfrared> biList = XmlBundle.getUserdataSQLite().getAllBodyInfrared();
                    aswlist.addAll(BodyInfraredUtil.createElementList(_document, biList));
                    break;
                }
                // An aid that is neither "all" nor numeric throws here and is reported through the
                // catch as DATABASE_ERROR.
                int aid = Integer.parseInt(value);
                
                // 检查persion
                value = e.getAttribute("persion");
                if(value.compareTo("") == 0){
                    // 获取aid下的信息
                    List<BodyInfrared> biList = XmlBundle.getUserdataSQLite().getBodyInfrared(aid);
                    aswlist.addAll(BodyInfraredUtil.createElementList(_document, biList));
                }else{
                    // 获取指定对象
                    int persion = Integer.parseInt(value);
                    if(persion != 0 && persion != 1){
                        msg = errHandle(msg, ErrCodeEnum.PARA_ERROR);
                        return msg;
                    }
                    
                    // 检查light
                    value = e.getAttribute("light");
                    if(value.compareTo("") == 0) {
                        msg = errHandle(msg, ErrCodeEnum.PARA_ERROR);
                        return msg;
                    }
                    // light accepts only 0, 1 or 2. For example, 3 returns PARA_ERROR for the
                    // whole request.
                    int light = Integer.parseInt(value);
                    if(light < 0 || light > 2){
                        msg = errHandle(msg, ErrCodeEnum.PARA_ERROR);
                        return msg;
                    }
                    
                    // 查询指定（返回空不作为失败处理）
                    BodyInfrared bi = new BodyInfrared(aid, persion, light);
                    bi = XmlBundle.getUserdataSQLite().get(bi);
                    // If get finds nothing, bi is null and createElement returns null, and the
                    // check below keeps the null out of the reply list.
                    e = BodyInfraredUtil.createElement(_document, bi);
                    if(e != null){
                    	aswlist.add(e);
                    }
                    
                }
            }
            
            msg._list = aswlist;
            return msg;
            
        }catch(Exception e){
            DBGMessage.printExcepiton(e);
            msg = errHandle(msg, ErrCodeEnum.DATABASE_ERROR);
            return msg;
        }
    }
}
