/*
 * Holds fixed text and number tables for menus, shops, equipment and magic, filled once by the
 * static initializer when the class is first used. Arrays on the same subject are parallel, so one
 * index selects the same item's name, price, description, bonus, level or cost in each. Most
 * tables hold strings, while the int tables hold the matching prices, bonuses, levels, costs and
 * damages.
 */
package unnamed;

public final class GameData {
   static char marker = '\u00A9';
   /**
    * Five entries, as in tabMenuItems.
    */
   static final String[] mainMenuItems;
   static final String[] tabMenuItems;
   static final String[] statusLabels;
   static final String[] mainMenuLabels;
   /**
    * Four battle commands; battleOptions has two.
    */
   static final String[] battleMenuItems;
   static final String[] battleOptions;
   /**
    * Six entries, where the number in each label matches drugPrices at the same index: 30, 80, 30,
    * 80, 400 and 450.
    */
   static final String[] drugShopItems;
   /**
    * Six entries in drugNames order.
    */
   static final String[] smsItemNames;
   static final String[] drugNames;
   /**
    * Not final, unlike the other tables, so this reference can be replaced at run time; its
    * indexes follow drugNames.
    */
   static int[] drugPrices;
   /**
    * Six entries in drugNames order; smsItemDescriptions holds the same six strings.
    */
   static final String[] itemDescriptions;
   static final String[] smsItemDescriptions;
   static final String[] yesNoOptions;
   /**
    * Seven entries; equipPrices, equipDescriptions, attackBonuses, defenseBonuses and equipLevels
    * follow this index order.
    */
   static final String[] equipNames;
   /**
    * Seven entries in equipNames order, with the seventh priced at 0. smsEquipNames has only six
    * entries, so it covers indexes 0 to 5.
    */
   static final int[] equipPrices;
   static final String[] smsEquipNames;
   static final String[] equipDescriptions;
   /**
    * Indexes 0-2 and 6 add attack and 3-5 add defense. Each item has exactly one non-zero bonus
    * across attackBonuses and defenseBonuses. equipDescriptions repeats the same numbers as text, so
    * index 6 reads 800.
    */
   static final int[] attackBonuses;
   static final int[] defenseBonuses;
   /**
    * Seven entries, where each weapon and shield pair shares a level of 3, 10 or 25, and index 6
    * needs 40.
    */
   static final int[] equipLevels;
   static final String[] magicNames;
   /**
    * Seven entries in magicNames order, as in magicDamages; magicDescs repeats both, with index 0
    * showing 100 damage and -30 for its cost of 30.
    */
   static final int[] magicCosts;
   static final int[] magicDamages;
   static final String[] magicDescs;
   /**
    * Two entries each, as in yesNoOptions and battleOptions.
    */
   static final String[] tradeOptions;
   static final String[] equipOptions;

   static {
      new StringBuffer().append(marker).append("HaKuNa").toString();
      mainMenuItems = new String[]{"\u65B0\u7684\u5386\u7A0B", "\u65E7\u7684\u56DE\u5FC6", "\u6E38\u620F\u5E2E\u52A9", "\u5173\u4E8E\u6E38\u620F", "\u9000\u51FA\u6E38\u620F"};
      tabMenuItems = new String[]{"\u72B6\u6001", "\u7269\u54C1", "\u88C5\u5907", "\u9B54\u6CD5", "\u7CFB\u7EDF"};
      statusLabels = new String[]{"\u7ECF\u9A8C\uFF1A", "\u91D1\u94B1\uFF1A", "\u751F\u547D\uFF1A", "\u6CD5\u529B\uFF1A", "\u6B66\u5668\uFF1A", "\u62A4\u5177\uFF1A", "\u653B/\u9632\uFF1A"};
      mainMenuLabels = new String[]{"\u4FDD\u5B58\u6E38\u620F", "\u7EE7\u7EED\u4E0A\u6B21", "\u97F3\u6548\uFF1A", "\u632F\u52A8\uFF1A", "\u8FD4\u56DE\u4E3B\u83DC\u5355", "\u4FDD\u5B58\u5E76\u9000\u51FA"};
      battleMenuItems = new String[]{"\u653B\u51FB", "\u7269\u54C1", "\u9632\u5FA1", "\u64A4\u9000"};
      battleOptions = new String[]{"\u653B\u51FB", "\u9B54\u6CD5"};
      drugShopItems = new String[]{"\u6D3B\u8840\u836F - 30\u5143", "\u6CBB\u7597\u836F - 80\u5143", "\u56DE\u795E\u836F - 30\u5143", "\u9B54\u529B\u6C34 - 80\u5143", "\u4E07\u80FD\u836F - 400\u5143", "\u56DE\u6751\u7B26 - 450\u5143"};
      smsItemNames = new String[]{"\u6D3B\u8840\u836F1\u51435\u4E2A", "\u6CBB\u7597\u836F1\u51432\u4E2A", "\u56DE\u795E\u836F1\u51435\u4E2A", "\u9B54\u529B\u6C341\u51432\u4E2A", "\u4E07\u80FD\u836F1\u51431\u4E2A", "\u56DE\u6751\u7B261\u51431\u4E2A"};
      drugNames = new String[]{"\u6D3B\u8840\u836F", "\u6CBB\u7597\u836F", "\u56DE\u795E\u836F", "\u9B54\u529B\u6C34", "\u4E07\u80FD\u836F", "\u56DE\u6751\u7B26"};
      drugPrices = new int[]{30, 80, 30, 80, 400, 450};
      itemDescriptions = new String[]{"\u886550\u70B9\u751F\u547D\u503C", "\u8865200\u70B9\u751F\u547D\u503C", "\u886550\u70B9\u6CD5\u529B\u503C", "\u8865200\u70B9\u6CD5\u529B\u503C", "\u5168\u90E8\u8865\u6EE1", "\u8FC5\u901F\u56DE\u6751"};
      smsItemDescriptions = new String[]{"\u886550\u70B9\u751F\u547D\u503C", "\u8865200\u70B9\u751F\u547D\u503C", "\u886550\u70B9\u6CD5\u529B\u503C", "\u8865200\u70B9\u6CD5\u529B\u503C", "\u5168\u90E8\u8865\u6EE1", "\u8FC5\u901F\u56DE\u6751"};
      yesNoOptions = new String[]{"\u662F", "\u5426"};
      equipNames = new String[]{"\u9752\u94DC\u5251", "\u6708\u75D5\u5251", "\u5C01\u9B54\u5251", "\u5706\u6728\u76FE", "\u9B54\u77F3\u76FE", "\u9547\u9B54\u76FE", "\u4E03\u661F\u5251"};
      equipPrices = new int[]{1200, 3000, 6000, 1000, 2500, 5000, 0};
      smsEquipNames = new String[]{"\u9752\u94DC\u52511\u4E2A1\u5143", "\u6708\u75D5\u52511\u4E2A1\u5143", "\u5C01\u9B54\u52511\u4E2A1\u5143", "\u5706\u6728\u76FE1\u4E2A1\u5143", "\u9B54\u77F3\u76FE1\u4E2A1\u5143", "\u9547\u9B54\u76FE1\u4E2A1\u5143"};
      equipDescriptions = new String[]{"\u653B\u51FB\u529B30", "\u653B\u51FB\u529B80", "\u653B\u51FB\u529B160", "\u9632\u5FA1\u529B30", "\u9632\u5FA1\u529B80", "\u9632\u5FA1\u529B160", "\u653B\u51FB\u529B800"};
      attackBonuses = new int[]{30, 80, 160, 0, 0, 0, 800};
      defenseBonuses = new int[]{0, 0, 0, 30, 80, 160, 0};
      equipLevels = new int[]{3, 10, 25, 3, 10, 25, 40};
      magicNames = new String[]{"\u6C34\u9B54\u6CD5", "\u706B\u9B54\u6CD5", "\u843D\u96F7\u672F", "\u661F\u7A7A\u672F", "\u964D\u706B\u672F", "\u95EA\u7A7A\u70C8\u7834", "\u5C01\u96F7\u70C8\u7834"};
      magicCosts = new int[]{30, 50, 80, 100, 200, 300, 500};
      magicDamages = new int[]{100, 200, 350, 500, 650, 800, 1500};
      magicDescs = new String[]{"\u653B:100 \u6CD5:-30", "\u653B:200 \u6CD5:-50", "\u653B:350 \u6CD5:-80", "\u653B:500 \u6CD5:-100", "\u653B:650 \u6CD5:-200", "\u653B:800 \u6CD5:-300", "\u653B:1500 \u6CD5:-500"};
      tradeOptions = new String[]{"\u8D2D\u4E70\u7269\u54C1", "\u5356\u51FA\u7269\u54C1"};
      equipOptions = new String[]{"\u8D2D\u4E70\u88C5\u5907", "\u5356\u51FA\u88C5\u5907"};
   }
}
