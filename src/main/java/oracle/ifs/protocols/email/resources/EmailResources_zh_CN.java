/*
 * Holds the Simplified Chinese texts for error codes IFS-74000 to IFS-74019, keyed like the other
 * language bundles here, so the ResourceBundle lookup for a zh_CN locale resolves each code to its
 * text.
 */
package oracle.ifs.protocols.email.resources;

import java.util.ListResourceBundle;

/**
 * <p>EmailResources_zh_CN contains the Email messages and
 * tokens in Chinese</p>
 */

public class EmailResources_zh_CN extends ListResourceBundle
{


   /**
    * Get the resource contents
    *
    * @returns Object array containing resource contents
    */

   public Object[][] getContents()
   {
      // Every call hands back the same static array rather than a new one.
      return s_Contents;
   }

   protected static final Object[][] s_Contents =
   {
      {"IFS-74000", "NoSelect 已设置"},
      {"IFS-74001", "\u5B57\u7B26 <{0}> \u4F4D\u4E8E\u975E\u6CD5\u4F4D\u7F6E"},
      {"IFS-74002", "\u5B57\u6BCD\u5B57\u7B26 <{0}> \u4F4D\u4E8E\u975E\u6CD5\u4F4D\u7F6E"},
      {"IFS-74003", "\u6570\u5B57\u5B57\u7B26 <{0}> \u4F4D\u4E8E\u975E\u6CD5\u4F4D\u7F6E"},
      {"IFS-74004", "\u5730\u5740\u4E0D\u5B8C\u5168"},
      {"IFS-74005", "\u522B\u540D\u7EA7\u522B\u8FC7\u591A"},
      {"IFS-74006", "\u5730\u5740\u4E2D\u6CA1\u6709\u57DF\u90E8\u5206"},
      {"IFS-74007", "\u65E0\u6CD5\u5BF9\u65E5\u671F\u4E32 <{0}> \u8FDB\u884C\u8BED\u6CD5\u5206\u6790\u3002\u5E94\u8BE5\u91C7\u7528\u7684\u683C\u5F0F\u4E3A dd-Mmm-yy \u6216 dd-Mmm-yyyy"},
      {"IFS-74008", "\u672A\u77E5\u4E3B\u673A"},
      {"IFS-74009", "\u610F\u5916\u9519\u8BEF: {0}"},
      {"IFS-74010", "\u65E0\u6CD5\u5BF9\u6B63\u6587\u90E8\u5206\u8FDB\u884C\u8BED\u6CD5\u5206\u6790\u3002\u8BF7\u8054\u7CFB\u53D1\u4EF6\u4EBA\u91CD\u65B0\u53D1\u9001\u3002"},
      {"IFS-74011", "\u5FC5\u987B\u63D0\u4F9B To, cc, \u6216 bcc \u6807\u9898"},
      {"IFS-74012", "语法无效"},
      {"IFS-74013", "参数无效"},
      {"IFS-74014", "标志无效"},
      {"IFS-74015", "未知命令"},
      {"IFS-74016", "消息序列无效"},
      {"IFS-74017", "配置参数 <{0}> 的值无效或不受支持"},
      {"IFS-74018", "段文本分类符无效。"},
      {"IFS-74019", "存储空间不足。" }
   };
}
