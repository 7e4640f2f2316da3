/*
 * Provides the Traditional Chinese texts for error codes IFS-74000 to IFS-74019, which
 * ResourceBundle chooses for a zh_TW locale.
 */
package oracle.ifs.protocols.email.resources;

import java.util.ListResourceBundle;

/**
 *
 *<p>
 * EmailResources_zh_TW contains the Email messages and
 *tokens in Traditional Chinese
 *</p>
 */

public class EmailResources_zh_TW extends ListResourceBundle
{

   /**
    * Get the resource contents
    *
    * @returns Object array containing resource contents
    */

   public Object[][] getContents()
   {
      // Returns the static table directly; ListResourceBundle calls this to fill its lookup.
      return s_Contents;
   }

   /**
    * Twenty key and text pairs, one per code; the rows for 74001 to 74003, 74007, 74009 and 74017
    * take one argument at {0}.
    */
   protected static final Object[][] s_Contents =
   {

      {"IFS-74000", "已經設定 NoSelect"},
      {"IFS-74001", "字元 <{0}> 在不正確的位置"},
      {"IFS-74002", "英數字元 <{0}> 在不正確的位置"},
      {"IFS-74003", "數字字元 <{0}> 在不正確的位置"},
      {"IFS-74004", "位址未完成"},
      {"IFS-74005", "別名的層次太多"},
      {"IFS-74006", "位址沒有網域部份"},
      {"IFS-74007", "無法剖析日期字串 <{0}>。正確的格式是 dd-Mmm-yy 或 dd-Mmm-yyyy"},
      {"IFS-74008", "未知的主機"},
      {"IFS-74009", "非預期的錯誤：{0}"},
      {"IFS-74010", "此主體部份部析失敗。您可以連繫寄件者重新傳送。"},
      {"IFS-74011", "必須顯示收件者、副本或密本副本標頭。"},
      {"IFS-74012", "語法無效"},
      {"IFS-74013", "參數無效"},
      {"IFS-74014", "旗標無效"},
      {"IFS-74015", "未知的命令"},
      {"IFS-74016", "訊息順序無效"},
      {"IFS-74017", "組態參數 <{0}> 無效或不支援的值"},
      {"IFS-74018", "區段文字指定器無效。"},
      {"IFS-74019", "儲存體不足。" }
   };
}
