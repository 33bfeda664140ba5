/*
 * Holds one hero's combat numbers. allocation derives base stats from level, refills health and
 * mana, and replays the item ids in equipmentBonuses through BattleState.effectQueue so item
 * effects are laid back on. The getters add the separate bonus fields to the base values.
 * attackDamage computes a hit against a Unit once per statusTimer reset, using the enemy's miss
 * roll and the hero's own critical roll. Experience builds up through addExp, and tryLevelUp
 * spends it one level per call, calling allocation again so the stats follow the new level.
 */
package unnamed;

public final class Hero {

    /**
     * Base cap before maxHealthBonus; getMaxHealth adds the two together.
     */
    public int maxHealth;
    public int maxMana;
    public int level;
    public int experience;
    public int health;
    public int mana;
    public int baseAttack;
    public int baseDefense;
    public int baseAccuracy;
    public int strengthStat;
    public int agilityStat;
    public int intelligenceStat;
    public int luckStat;
    /**
     * Five item-id slots, with 0 meaning empty; allocation replays each non-zero id every time it
     * runs, including after a level-up.
     */
    public int[] equipmentBonuses;
    public int maxHealthBonus;
    public int maxManaBonus;
    public int attackBonus;
    public int defenseBonus;
    public int accuracyBonus;
    /**
     * Experience cost of the next level, set by allocation as 3*level^3/2 with integer division.
     */
    public int requiredExperience;
    public boolean weaponEquipped;
    public boolean shoesEquipped;
    public boolean accessoryEquipped;
    public boolean helmetEquipped;
    public boolean armorEquipped;
    /**
     * Last damage computed; attackDamage returns this same value again while statusTimer is not 0.
     */
    public int damage;
    /**
     * 0 means attackDamage must compute a fresh hit; attackDamage sets it to -1 once it has
     * computed one.
     */
    public int statusTimer;
    /**
     * Thresholds compared against rolls from GameUtil.randomInRange(0, 100); allocation derives
     * them from baseAccuracy alone, so accuracyBonus does not raise them.
     */
    public int criticalChance;
    public int evadeChance;
    public int criticalRoll;
    public int evadeRoll;

    public Hero(int pLevel) {
        equipmentBonuses = new int[5];
        weaponEquipped = false;
        shoesEquipped = false;
        accessoryEquipped = false;
        helmetEquipped = false;
        armorEquipped = false;
        criticalChance = 0;
        level = pLevel;
        // allocation derives every stat from level, so level must be set before this call.
        allocation();
    }

    public void allocation() {
        // 1. 计算升级所需经验值
        requiredExperience = ((3 * (level * level * level)) / 2);

        // 2. 根据角色当前等级计算基础属性值
        health = (50 + (12 * level));
        // Level 5 gives health and maxHealth 110, mana and maxMana 70, baseAttack 49, baseDefense
        // 13, baseAccuracy 40 and requiredExperience 187.
        mana = (30 + (8 * level));
        baseAttack = (25 + (6 * (level - 1)));
        baseDefense = (8 + level);
        baseAccuracy = (30 + (2 * level));
        maxHealth = (50 + (12 * level));
        maxMana = (30 + (8 * level));
        // luckStat and the bonus fields are not reset here, so their values carry through a
        // level-up.
        strengthStat = 20;
        agilityStat = 20;
        intelligenceStat = 20;
        // Integer division keeps these small: at level 1 accuracy 32 gives criticalChance 0 and
        // evadeChance 1, and at level 10 accuracy 50 gives 1 and 1.
        criticalChance = (baseAccuracy / 50);
        evadeChance = (baseAccuracy / 30);

        // 3. 清除所有状态标记
        weaponEquipped = false;
        shoesEquipped = false;
        accessoryEquipped = false;
        helmetEquipped = false;
        armorEquipped = false;

        // 4. 遍历并应用已有的效果
        for (int i = 0; i < equipmentBonuses.length; i++) {
            // Effects are applied after the base values are reset, so each one adjusts fresh
            // values rather than stacking on old ones. With the slot marks cleared each item
            // takes the first-equip path, which takes a copy out of the bag, so one goes back
            // first and spares stay.
            if (equipmentBonuses[i] != 0)
                BattleState.effectQueue.addItemById(equipmentBonuses[i], 1);
            BattleState.effectQueue.useItemById(this, equipmentBonuses[i]);
        }
    }

    public int getMaxHealth() {
        return maxHealth + maxHealthBonus;
    }

    public int getMaxMana() {
        return maxMana + maxManaBonus;
    }

    public boolean isDead() {
        return health <= 0;
    }

    /**
     * Clamps the stored value into 0..getMaxHealth() without changing the field itself.
     */
    public int getHealth() {
        if (health <= 0)
            return 0;
        else if (health >= getMaxHealth())
            return getMaxHealth();
        else
            return health;
    }

    /**
     * Caps at getMaxMana() only; the lower bound is kept by changeMp, which never leaves the field
     * below 0.
     */
    public int getMana() {
        if (mana >= getMaxMana())
            return getMaxMana();
        else
            return mana;
    }

    public int getAttack() {
        int attack = baseAttack + attackBonus;
        return attack;
    }

    public int getDefense() {
        int defense = baseDefense + defenseBonus;
        return defense;
    }

    public int getAccuracy() {
        int accuracy = baseAccuracy + accuracyBonus;
        return accuracy;
    }

    /**
     * Succeeds when the roll is below criticalChance, so a criticalChance of 0 never crits.
     */
    private boolean rollCriticalHit() {
        criticalRoll = GameUtil.randomInRange(0, 100);

        if ((criticalRoll >= 0) & (criticalRoll < criticalChance))
            return true;

        return false;
    }

    /**
     * Same test as rollCriticalHit, but against evadeChance.
     */
    public boolean rollEvade() {
        evadeRoll = GameUtil.randomInRange(0, 100);
        if ((evadeRoll >= 0) & (evadeRoll < evadeChance))
            return true;

        return false;
    }

    /**
     * Computes damage only when statusTimer is 0 and then sets it to -1, so later calls return the
     * stored damage until statusTimer is 0 again. For example, attack 49 against defense 10 gives
     * 39, 0 on a miss, and 78 on a critical.
     */
    public int attackDamage(Unit pEnemy) {
        switch (statusTimer) {
            case 0:
                // The result is negative when the enemy's defense exceeds attack. A critical roll
                // still happens after an evade, and doubling keeps 0 at 0.
                damage = getAttack() - pEnemy.defense;

                // 敌人是否闪避了这次攻击。
                if (pEnemy.rollMiss()) {
                    damage = 0;
                }

                // 进行重击判定。
                if (rollCriticalHit()) {
                    // A left shift by one doubles the value, so 39 becomes 78; a negative value is
                    // doubled as well.
                    damage = damage << 1;
                }
                statusTimer = -1;
                break;
            default:
                break;
        }
        return damage;
    }

    /**
     * A positive amount heals and a negative one hurts; health 100 with a cap of 110 plus 30 ends
     * at 110.
     */
    public void changeHp(int pHealth) {
        health += pHealth;

        // 不能超过允许生命上线
        if (health > getMaxHealth()) {
            health = getMaxHealth();
        }

        // 生命值不能小于零
        if (health <= 0) {
            health = 0;
        }
    }

    public void addExp(int experience) {
        this.experience += experience;
    }

    /**
     * Spends requiredExperience for a single level per call: at level 2 the cost is 12, so 15
     * experience leaves 3, and the new cost at level 3 is 40. allocation also refills health and
     * mana.
     */
    public boolean tryLevelUp() {
        // A hero at levelCap keeps its experience until the cap is raised.
        if ((level < BattleState.levelCap) && (experience >= requiredExperience)) {
            addExp(-requiredExperience);
            level++;
            allocation();

            return true;
        }

        return false;
    }

    /**
     * Clamps into 0..getMaxMana(); mana 10 with a change of -25 ends at 0.
     */
    public void changeMp(int mana) {
        this.mana += mana;

        // 不能超过魔法值允许上限
        if (this.mana > getMaxMana())
            this.mana = getMaxMana();

        // 不能小于零
        if (this.mana < 0)
            this.mana = 0;
    }

    public void addBaseAttack(int attack) {
        baseAttack += attack;
    }

    public void addBaseDefense(int defense) {
        baseDefense += defense;
    }

    public void addBaseAccuracy(int accuracy) {
        baseAccuracy += accuracy;
    }

    public void addStrength(int strength) {
        strengthStat += strength;
    }

    public void addAgility(int agility) {
        agilityStat += agility;
    }

    public void addIntelligence(int intelligence) {
        intelligenceStat += intelligence;
    }

    public void addLuck(int luck) {
        luckStat += luck;
    }

    /**
     * Raises only the level; the stats and requiredExperience stay as they are until allocation
     * runs.
     */
    public void addLevel(int level) {
        this.level += level;
    }
}
