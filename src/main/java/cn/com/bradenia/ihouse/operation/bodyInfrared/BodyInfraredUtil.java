/*
 * Builds reply XML elements from stored body infrared records, one bodyInfrared element per
 * record, with aid, persion, light, taid and frameBody as attributes.
 */
package cn.com.bradenia.ihouse.operation.bodyInfrared;

import cn.com.bradenia.ihouse.SQLite.BodyInfrared;
import cn.com.bradenia.ihouse.operation.XmlHandler;
import cn.com.bradenia.ihouse.util.ToolFunc;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 人体感应器帮助类
 */
public class BodyInfraredUtil{
    
    private BodyInfraredUtil(){}
    
    /**
     * Returns null for a null record, and callers use that to skip the entry. frameBody is written
     * back as text through ToolFunc.hex2String.
     */
    static Element createElement(Document _document, BodyInfrared bi){
        Element e = null;
        if(bi == null){
            return null;
        }
        e = _document.createElement("bodyInfrared");
        e.setAttribute("aid",			"" + bi.getAid());
        e.setAttribute("persion",	"" + bi.getPersion());
        e.setAttribute("light", 	"" + bi.getLight());
        e.setAttribute("taid", 	"" + bi.getTaid());
        e.setAttribute("frameBody", 	ToolFunc.hex2String(bi.getFrameBody()));
        return e;
    }
    
    /**
     * Null results from createElement are skipped, and an empty input list gives an empty
     * MyNodeList.
     */
    static XmlHandler.MyNodeList createElementList(Document _document, List<BodyInfrared> biList){
		XmlHandler.MyNodeList list = new XmlHandler.MyNodeList();
    
        for (BodyInfrared bi : biList) {
            Element e = createElement(_document, bi);
            if(e != null){
            	list.add(e);
            }
        }
        return list;
    }
}
