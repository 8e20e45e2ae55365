/*
 * Shared helpers for the leakage-protection handlers. generateMap turns a request element's aid
 * and cbid into the stored mapping. The other methods build leakage response elements in a
 * document the caller supplies. These elements are built either from a mapping (aid, cbid, alias)
 * or from a freeze record (aid, cbid, time, data).
 */
package cn.com.bradenia.ihouse.operation.leakageProtection;

import cn.com.bradenia.ihouse.SQLite.FreezeData;
import cn.com.bradenia.ihouse.SQLite.LeakageProtectionMap;
import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.XmlService.main.XmlBundle;
import cn.com.bradenia.ihouse.operation.XmlHandler;
import cn.com.bradenia.ihouse.util.ToolFunc;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LeakageProtectionUtil
{
    /**
     * A null mapping gives null, which callers skip. Otherwise the aid, cbid and alias attributes
     * are all set.
     */
    public static Element createMapElement(Document document, LeakageProtectionMap map)
    {
        Element e = null;
        if(map == null)
            e = null;
        else
        {
            e = document.createElement("leakage");
            e.setAttribute("aid",  "" + map.getAid());
            e.setAttribute("cbid", "" + map.getCbid());
            e.setAttribute("alias", map.getAlias());
        }
        return e;
    }
    
    /**
     * Both aid and cbid must be decimal integers. A missing one reads as an empty string and makes
     * parseInt throw NumberFormatException, which the handlers report as FORMAT_ERROR. A null
     * return means the pair has no mapping.
     */
    public static LeakageProtectionMap generateMap(Element e)
        throws SQLiteException
    {
        String tmp = e.getAttribute("aid");
        int aid = Integer.parseInt(tmp);
        int cbid = Integer.parseInt(e.getAttribute("cbid"));
        return XmlBundle.getDevSQLite().getLeakageProtectionMap(aid, cbid);
    }
    
    /**
     * Keeps the records' order and drops null records, so the list may be shorter than dataList.
     */
    public static XmlHandler.MyNodeList transform(Document document, List<FreezeData> dataList)
    {
        XmlHandler.MyNodeList list = new XmlHandler.MyNodeList();
        for(int i = 0; i < dataList.size(); i++)
        {
            FreezeData data = dataList.get(i);
            Element e = createFreezeDataElement(document, data);
            if(e != null)
                list.add(e);
        }
        return list;
    }
    
    /**
     * The data attribute is omitted when the record has no data, so replies can lack it.
     */
    private static Element createFreezeDataElement(Document document, FreezeData data)
    {
        Element e = null;
        if(data == null)
            e = null;
        else
        {
            e = document.createElement("leakage");
            e.setAttribute("aid",  "" + data.getAid());
            e.setAttribute("cbid", "" + data.getCbid());
            e.setAttribute("time", data.getTime());
            if(data.getData() != null)
                e.setAttribute("data", ToolFunc.encode(data.getData()));
        }
        return e;
    }

}
