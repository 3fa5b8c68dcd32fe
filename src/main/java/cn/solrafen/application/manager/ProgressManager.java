/*
 * Turns a numeric photo room type into its Chinese room label.
 */
package cn.solrafen.application.manager;

public class ProgressManager {

    /**
     * Codes 1 to 10 map to rooms, 1 being 客厅 and 10 其他; any other value, such as 0 or 11, falls
     * through the switch and returns the empty string, never null.
     */
    public static String getProgressPicTypeString(int typeInt){
        String typeStr = "";
        switch (typeInt){
            case 1:
                typeStr = "客厅";
                break;
            case 2:
                typeStr = "餐厅";
                break;
            case 3:
                typeStr = "厨房";
                break;
            case 4:
                typeStr = "阳台";
                break;
            case 5:
                typeStr = "客卫";
                break;
            case 6:
                typeStr = "次卧";
                break;
            case 7:
                typeStr = "儿童房";
                break;
            case 8:
                typeStr = "主卧";
                break;
            case 9:
                typeStr = "主卫";
                break;
            case 10:
                typeStr = "其他";
                break;
        }
        return typeStr;
    }

}
