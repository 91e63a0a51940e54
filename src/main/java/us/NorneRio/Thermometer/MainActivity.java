package us.NorneRio.Thermometer;

/**
 * The maker's other apps promoted on the options screen: package names and their icons, index for
 * index.
 */
public class MainActivity {
    static final String[] housePackages = {
            "com.example.house.one",
            "com.example.house.two",
            "com.example.house.three",
            "com.example.house.four",
            "com.example.house.five"};
    static final int[] houseIcons = {
            R.drawable.house1,
            R.drawable.house2,
            R.drawable.house3,
            R.drawable.house4,
            R.drawable.house5};
}
