package com.lorvalix.sharecar.mock;

import java.util.Random;

public class WeightRandon {
    private static Random random = new Random();
    // 按 weight1 : weight2 的权重随机返回 true / false
    public static Boolean genRondonBool(int weight1, int weight2) {
        // Both weights must sum to more than zero, because Random.nextInt throws on a bound of
        // zero or less.
        Integer weightSum = weight1 + weight2;
        // 取一个从 0 到 weightSum 的随机数
        Integer n = random.nextInt(weightSum);
        Integer m = 0;
        // True when n falls within the first weight1 values; for weights 3 and 1, n in 0..2 gives
        // true, 3 of 4 times.
        if (m <= n && n < m + weight1) return true;
        return false;
    }
}
