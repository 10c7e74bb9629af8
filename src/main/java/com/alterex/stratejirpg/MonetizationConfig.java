/*
 * Holds the store product IDs used for in-app purchases. ALL_SKUS lists all five. CONSUMABLE_SKUS
 * holds only the three gem packs, leaving the starter pack and VIP pass out of that set.
 */
package com.alterex.stratejirpg;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class MonetizationConfig {
    public static final String SKU_STARTER_PACK = "starter_commander_pack";
    public static final String SKU_GEMS_250 = "gems_pouch_250";
    public static final String SKU_GEMS_1200 = "gems_chest_1200";
    public static final String SKU_GEMS_3500 = "gems_vault_3500";
    public static final String SKU_VIP_PASS = "vip_royal_pass";

    public static final List<String> ALL_SKUS = Arrays.asList(
            SKU_STARTER_PACK,
            SKU_GEMS_250,
            SKU_GEMS_1200,
            SKU_GEMS_3500,
            SKU_VIP_PASS
    );

    /**
     * Lookup set for deciding if a product counts as a consumable; membership is by exact product
     * ID.
     */
    public static final Set<String> CONSUMABLE_SKUS = new HashSet<>(Arrays.asList(
            SKU_GEMS_250,
            SKU_GEMS_1200,
            SKU_GEMS_3500
    ));

    public static final String ADMOB_REWARDED_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    // Sandbox fallback kapalı
    public static final boolean ENABLE_SANDBOX_FALLBACK = false;

    private MonetizationConfig() {
    }
}
