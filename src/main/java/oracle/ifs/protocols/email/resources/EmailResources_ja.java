/*
 * Supplies the Japanese texts for the email error codes IFS-74000 through IFS-74019 as a
 * ListResourceBundle, so a ResourceBundle lookup for a Japanese locale finds each text by its
 * code; the other language bundles in this package carry the same twenty keys.
 */
package oracle.ifs.protocols.email.resources;

import java.util.ListResourceBundle;

/**
 *<p>
 *
 * EmailResources_ja contains the Email messages and
 * tokens in Japanese
 *
 *</p>
 */

public class EmailResources_ja extends ListResourceBundle
{

   /**
    * Get the resource contents
    *
    * @returns Object array containing resource contents
    */

   public Object[][] getContents()
   {
      // Returns the shared static table itself; ListResourceBundle reads it to build its key
      // lookup.
      return s_Contents;
   }

   /**
    * Each row is a key and its text; rows whose text holds {0} expect one argument at that spot.
    */
   protected static final Object[][] s_Contents =
   {

      {"IFS-74000", "選択なしを設定します。"},
      {"IFS-74001", "文字<{0}>が無効な位置にあります。"},
      {"IFS-74002", "文字<{0}>が無効な位置にあります。"},
      {"IFS-74003", "数字<{0}>が無効な位置にあります。"},
      {"IFS-74004", "アドレスが終了していません。"},
      {"IFS-74005", "エイリアスのレベルが多すぎます。"},
      {"IFS-74006", "アドレスのドメイン部分がありません。"},
      {"IFS-74007", "日付文字列<{0}>が解析できませんでした。dd-Mmm-yyもしくはdd-Mmm-yyyyフォーマットです。"},
      {"IFS-74008", "不明なホスト"},
      {"IFS-74009", "予想しないエラー: {0}"},
      {"IFS-74010", "本文の解析に失敗しました。送信者にその部分の再送信を依頼してください。"},
      {"IFS-74011", "To、 ccまたはbccヘッダーを設定する必要があります。"},
      {"IFS-74012", "無効な構文"},
      {"IFS-74013", "無効な引数"},
      {"IFS-74014", "無効なフラグ"},
      {"IFS-74015", "不明なコマンド"},
      {"IFS-74016", "無効なメッセージ順序"},
      {"IFS-74017", "構成パラメータ<{0}>の値が無効かサポートされていません。"},
      {"IFS-74018", "セクション・テキスト指定子が無効です。"},
      {"IFS-74019", "記憶域が不十分です。" }
   };
}
