/*
 * Keeps a character's inventory as a Vector of StageConfig entries, where index identifies an item
 * and slot holds its stack count, and applies consumables and equipment to a Hero. Items are
 * looked up in SceneManager.itemTable.goods by their decimal id string. addItemById stores the
 * very object that table returns, so stack counts live on those shared entries. The equip methods
 * also move stat bonuses from the old item to the new one, keeping Hero's equipped flags and
 * equipmentBonuses in step with what left the inventory. The equip methods, and applyItem and
 * applyItemAt when they drop an entry, then rebuild a GameScreen item list.
 */
package unnamed;

import java.util.Vector;

public final class ItemManager {

	/**
	 * The constructor keeps the caller's Vector itself, so changes made here show up through the
	 * caller's reference.
	 */
	public Vector items;

	public ItemManager(Vector vector) {
		items = vector;
	}

	/**
	 * Returns the stack count of the first entry with this index, or 0 when none is held.
	 */
	public final int getItemCount(int id) {
		for (int i = 0; i < items.size(); i++) {
			StageConfig item;
			if ((item = (StageConfig) items.elementAt(i)).index == id) {
				return item.slot;
			}
		}
		return 0;
	}

	public final void addItemById(int id, int amount) {
		addItem((StageConfig) SceneManager.itemTable.goods.get(Integer.toString(id)), amount);
	}

	/**
	 * If an entry with the same index exists, amount is added to the passed item's slot and no
	 * second entry is added. Otherwise the passed item starts a new stack of amount.
	 */
	public final void addItem(StageConfig item, int amount) {
		if (items.size() == 0) { item.slot = amount; items.addElement(item); return; }
		for (int i = 0; i < items.size(); i++) {
			StageConfig cell;
			if ((cell = (StageConfig) items.elementAt(i)).index == item.index) { item.slot += amount; return; }
		}
		item.slot = amount;
		items.addElement(item);
	}

	/**
	 * A stack larger than amount shrinks by amount: slot 3 with amount 1 leaves 2. A stack of
	 * amount or fewer is removed outright, so removing 5 from a stack of 3 drops it without error.
	 */
	public final void removeItem(int id, int amount) {
		for (int i = 0; i < items.size(); i++) {
			StageConfig item = (StageConfig) items.elementAt(i);
			if (id == item.index) {
				if (item.slot > amount) {
					item.slot -= amount;
					continue;
				}
				items.removeElement(item);
			}
		}
	}

	/**
	 * Resets the count to 1 before removing the entry, so the shared object no longer carries the
	 * old count. Only kind 1 items rebuild list 1.
	 */
	public final void consumeItem(StageConfig item) {
		item.slot = 1;
		items.removeElement(item);
		if(item.kind==1){
			GameScreen.buildItemList(1);
		}
	}

	/**
	 * Variant 7 marks formation[which][index - 46], so such items need an index of at least 46. It
	 * then removes the whole entry whatever its count, rebuilds the item list and the skill ids
	 * for which, and returns false if no entry with that index is held.
	 */
	public final boolean applyItemAt(Hero target, StageConfig item, int which) {
		if (item.variant == 7) {
			BattleState.formation[which][item.index - 46] = 1;
			for (int i = 0; i < items.size(); i++) {
				StageConfig candidate = (StageConfig) items.elementAt(i);
				if (item.index == candidate.index) {
					items.removeElement(candidate);
					GameScreen.buildItemList(1);
					GameScreen.buildSkillIds(which);
					return true;
				}
			}
			return false;
		}
		// Both calls lower or remove the stack, so one use here can take two units. The result
		// is true when either call removed it.
		if (BattleState.dualMode && item.variant == 2) {
			boolean removed = applyItem(BattleState.combatants[1], item);
			return applyItem(BattleState.combatants[0], item) || removed;
		}
		return applyItem(target, item);
	}

	/**
	 * Variant 3 items give permanent bonuses by index: 74 attack +30, 75 max mana +100, 76 defense
	 * +30, 77 max health +100, 78 accuracy +30. Other indices of that variant give nothing. Every
	 * other variant restores values[0] HP and values[1] MP wherever they are positive.
	 */
	public final boolean applyItem(Hero target, StageConfig item) {
		if (item.variant == 3) {
			if (item.index == 74) target.attackBonus += 30;
			if (item.index == 75) target.maxManaBonus += 100;
			if (item.index == 76) target.defenseBonus += 30;
			if (item.index == 77) target.maxHealthBonus += 100;
			if (item.index == 78) target.accuracyBonus += 30;
		} else {
			if (item.values[0] > 0) target.changeHp(item.values[0]);
			if (item.values[1] > 0) target.changeMp(item.values[1]);
		}
		// The result tells whether the entry left the inventory. A stack of 2 drops to 1 and
		// returns false; the next use finds 1, removes the entry, rebuilds list 1 and returns
		// true. False is also returned when the entry is not held.
		if (item.slot > 1) {
			item.slot--;
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			StageConfig cell = (StageConfig) items.elementAt(i);
			if (item.index == cell.index) {
				items.removeElement(cell);
				GameScreen.buildItemList(1);
				return true;
			}
		}
		return false;
	}

	/**
	 * The flag marks slot 0 as filled, and equipmentBonuses[0] holds the equipped index. On a swap the old
	 * item's stat is subtracted and the old item returned to inventory before the new one applies.
	 * equipmentBonuses[0] must resolve in itemTable.
	 */
	public final void equipSlot0(Hero target, StageConfig item) {
		if (!target.weaponEquipped) {
			if (item.values[0] > 0) target.addBaseAttack(item.values[0]);
			target.weaponEquipped = true;
			target.equipmentBonuses[0] = item.index;
			removeItem(item.index, 1);
			GameScreen.buildItemList(4);
			return;
		}
		StageConfig old = (StageConfig) SceneManager.itemTable
				.goods.get(Integer.toString(target.equipmentBonuses[0]));
		target.addBaseAttack(-old.values[0]);
		addItem(old, 1);
		target.addBaseAttack(item.values[0]);
		removeItem(item.index, 1);
		target.weaponEquipped = true;
		target.equipmentBonuses[0] = item.index;
		GameScreen.buildItemList(4);
	}

	/**
	 * Follows the equipSlot0 flow for accuracy, tracked by shoesEquipped and equipmentBonuses[1].
	 * A first equip adds only a positive value, while a swap adds the new value whatever its sign.
	 */
	public final void equipSlot1(Hero target, StageConfig item) {
		if (!target.shoesEquipped) {
			if (item.values[0] > 0) target.addBaseAccuracy(item.values[0]);
			target.shoesEquipped = true;
			target.equipmentBonuses[1] = item.index;
			removeItem(item.index, 1);
			GameScreen.buildItemList(6);
			return;
		}
		StageConfig old = (StageConfig) SceneManager.itemTable
				.goods.get(Integer.toString(target.equipmentBonuses[1]));
		target.addBaseAccuracy(-old.values[0]);
		addItem(old, 1);
		target.addBaseAccuracy(item.values[0]);
		removeItem(item.index, 1);
		target.shoesEquipped = true;
		target.equipmentBonuses[1] = item.index;
		GameScreen.buildItemList(6);
	}

	/**
	 * Armor spreads five stats over values[0..4]: defense, intelligence, strength and agility,
	 * then luck. A swap subtracts all five of the old item's values and returns it to inventory,
	 * then adds only the new item's positive values. equipmentBonuses[2] must resolve in
	 * itemTable.
	 */
	public final void equipSlot2(Hero target, StageConfig item) {
		if (!target.armorEquipped) {
			if (item.values[0] > 0) target.addBaseDefense(item.values[0]);
			if (item.values[1] > 0) target.addIntelligence(item.values[1]);
			if (item.values[2] > 0) target.addStrength(item.values[2]);
			if (item.values[3] > 0) target.addAgility(item.values[3]);
			if (item.values[4] > 0) target.addLuck(item.values[4]);
			target.armorEquipped = true;
			target.equipmentBonuses[2] = item.index;
			removeItem(item.index, 1);
			GameScreen.buildItemList(2);
			return;
		}
		StageConfig old = (StageConfig) SceneManager.itemTable
				.goods.get(Integer.toString(target.equipmentBonuses[2]));
		target.addBaseDefense(-old.values[0]);
		target.addIntelligence(-old.values[1]);
		target.addStrength(-old.values[2]);
		target.addAgility(-old.values[3]);
		target.addLuck(-old.values[4]);
		addItem(old, 1);
		if (item.values[0] > 0) target.addBaseDefense(item.values[0]);
		if (item.values[1] > 0) target.addIntelligence(item.values[1]);
		if (item.values[2] > 0) target.addStrength(item.values[2]);
		if (item.values[3] > 0) target.addAgility(item.values[3]);
		if (item.values[4] > 0) target.addLuck(item.values[4]);
		removeItem(item.index, 1);
		target.armorEquipped = true;
		target.equipmentBonuses[2] = item.index;
		GameScreen.buildItemList(2);
	}

	/**
	 * Follows the equipSlot0 flow for defense, tracked by helmetEquipped and equipmentBonuses[3].
	 */
	public final void equipSlot3(Hero target, StageConfig item) {
		if (!target.helmetEquipped) {
			if (item.values[0] > 0) target.addBaseDefense(item.values[0]);
			target.helmetEquipped = true;
			target.equipmentBonuses[3] = item.index;
			removeItem(item.index, 1);
			GameScreen.buildItemList(5);
			return;
		}
		StageConfig old = (StageConfig) SceneManager.itemTable
				.goods.get(Integer.toString(target.equipmentBonuses[3]));
		target.addBaseDefense(-old.values[0]);
		addItem(old, 1);
		target.addBaseDefense(item.values[0]);
		removeItem(item.index, 1);
		target.helmetEquipped = true;
		target.equipmentBonuses[3] = item.index;
		GameScreen.buildItemList(5);
	}

	/**
	 * Follows the same five-stat flow as equipSlot2, tracked by accessoryEquipped and
	 * equipmentBonuses[4].
	 */
	public final void equipSlot4(Hero target, StageConfig item) {
		if (!target.accessoryEquipped) {
			if (item.values[0] > 0) target.addBaseDefense(item.values[0]);
			if (item.values[1] > 0) target.addIntelligence(item.values[1]);
			if (item.values[2] > 0) target.addStrength(item.values[2]);
			if (item.values[3] > 0) target.addAgility(item.values[3]);
			if (item.values[4] > 0) target.addLuck(item.values[4]);
			target.accessoryEquipped = true;
			target.equipmentBonuses[4] = item.index;
			removeItem(item.index, 1);
			GameScreen.buildItemList(3);
			return;
		}
		StageConfig old = (StageConfig) SceneManager.itemTable
				.goods.get(Integer.toString(target.equipmentBonuses[4]));
		target.addBaseDefense(-old.values[0]);
		target.addIntelligence(-old.values[1]);
		target.addStrength(-old.values[2]);
		target.addAgility(-old.values[3]);
		target.addLuck(-old.values[4]);
		addItem(old, 1);
		if (item.values[0] > 0) target.addBaseDefense(item.values[0]);
		if (item.values[1] > 0) target.addIntelligence(item.values[1]);
		if (item.values[2] > 0) target.addStrength(item.values[2]);
		if (item.values[3] > 0) target.addAgility(item.values[3]);
		if (item.values[4] > 0) target.addLuck(item.values[4]);
		removeItem(item.index, 1);
		target.accessoryEquipped = true;
		target.equipmentBonuses[4] = item.index;
		GameScreen.buildItemList(3);
	}

	/**
	 * Routes by kind: 4 goes to slot 0, 6 to slot 1, 2 to slot 2, 5 to slot 3 and 3 to slot 4.
	 * Each slot rebuilds the list whose number equals that kind, and other kinds do nothing.
	 */
	public final void useItemById(Hero target, int id) {
		StageConfig item = (StageConfig) SceneManager.itemTable.goods.get(Integer.toString(id));
		if (item.kind == 4) equipSlot0(target, item);
		if (item.kind == 6) equipSlot1(target, item);
		if (item.kind == 2) equipSlot2(target, item);
		if (item.kind == 3) equipSlot4(target, item);
		if (item.kind == 5) equipSlot3(target, item);
	}
}
