/*
 * Models a battle enemy whose health, damage, defense, accuracy and reward value all come from its
 * level when it is built. attack() computes damage against a Hero, with a normal mode that can
 * crit or be evaded and a mode 1 that doubles damage. The stun, slow and freeze timers are
 * exclusive: setting one zeroes the other two. updateAnimation() picks the sprite sequence from
 * the inherited spare field and, in states 1 and 2, counts each timer down once per call.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Unit
extends Sprite2 {

    public int slowTimer;
    public int stunTimer;
    private int missChance = 0;
    private int critChance = 0;
    private int baseDamage;
    public int defense;

    private int level;
    public int health;
    public int maxHealth;
    private int accuracy;
    private int critRoll;
    public int damage;
    private int missRoll;
    public int mode;
    public int freezeTimer;
   
    /**
     * Reward value derived from level. Level 3 gives 2 + 2 * 9 / 3 = 8, and level 2 gives 2 + 8 /
     * 3 = 4 by integer division.
     */
    public int value;


    public Unit(String sourceStr, Image image, int level) {
        super(sourceStr, image);
        this.level = level;
          
        // Stats are set once here. A later level change would not update them.
        this.initStats();
    }

    /**
     * Level 1 worked through: with BattleSetup.scripted, maxHealth 86, baseDamage 22, defense 10.
     * Otherwise maxHealth 107, baseDamage 18, defense 11. Health always starts full.
     */
    private void initStats() {
        if( BattleSetup.scripted ){        	
        	this.maxHealth = 65 + 21 * this.level;
            this.health = maxHealth;

            baseDamage = 22 + (level-1) * 3;
            this.defense = 9+1*this.level;
        }else{
        	maxHealth = 65 + 42 * this.level;
            this.health = maxHealth;

            baseDamage = 18 + (level-1) * 3;
            this.defense = 9+2*this.level;
        }
        
        // Miss and crit chances are whole percentages taken from accuracy by integer division.
        // Level 1 (accuracy 18) gives 0 and 0, level 5 (accuracy 30) gives 0 and 1, and level 12
        // (accuracy 51) gives 1 and 1.
        accuracy = 15 + (3) * this.level;
        value = (2 + 2*( this.level * this.level )/3);
        missChance = this.accuracy / 50;
        critChance = this.accuracy / 30;
    }

    public final boolean isDead() {
        if (this.health <= 0) {
            return true;
        }
        return false;
    }

    /**
     * Stores the attack mode in the mode field and leaves the result in damage for the caller to
     * apply. Mode values other than 0 and 1 leave damage unchanged.
     */
    public final void attack(Hero hero, int n) {
        this.mode = n;
        switch (this.mode) {
            case 0: {
                // normal attack: may crit, may be evaded
                this.damage = this.baseDamage - hero.getDefense();
                if (this.damage <= 0) {
                    this.damage = 1;
                }
                if ( this.rollCrit()) {
                    this.damage = this.damage * 3 >> 1;
                }

                // Evasion is rolled after the crit, so an evaded hit deals 0 even when it crit.
                if (hero.rollEvade()) {
                    this.damage = 0;
                    return;
                }
                break;
            }
            case 1: {
                // double damage, no crit or evade roll
                this.damage = this.baseDamage - hero.getDefense();
                // Doubled before the clamp, so a negative difference still ends at 1. Base 22
                // against defense 30 gives -8, then -16, then 1.
                this.damage <<= 1;
                if (this.damage <= 0) {
                    this.damage = 1;
                }
                break;
            }
            
            default: {
                break;
            }
        }
    }

    public final void heal(int n) {
        this.health += n;
    }

    /**
     * True when the 0 to 100 roll falls below missChance. With missChance 0 it is never true. The
     * roll is kept in missRoll.
     */
    public final boolean rollMiss() {
        this.missRoll = GameUtil.randomInRange( 0, 100);
        if ((this.missRoll >= 0 & this.missRoll < this.missChance) ) {
            return true;
        }
        return false;
    }

    /**
     * Same test against critChance, with the roll kept in critRoll.
     */
    private boolean rollCrit() {
    	this.critRoll = GameUtil.randomInRange( 0, 100);
        if ((this.critRoll >= 0 & this.critRoll < this.critChance) ) {
            return true;
        }
        return false;
    }

    public final void walk() {
        this.setSequence(2);
    }

    public final void idle() {
        this.setSequence(0);
    }

  
    public final void standReady() {
        this.setSequence(3);
    }

    public final void movePose() {
        this.setSequence(4);
    }

    public final void swing() {
        this.setSequence(6);
    }

    private void flinch() {
        this.setSequence(1);
    }

    public final void die() {
        this.setSequence(5);
    }

    private void slowedPose() {
        this.setSequence(8);
    }

    private void frozenPose() {
        this.setSequence(7);
    }

    private void stunnedPose() {
        this.setSequence(10);
    }

    private void taunt() {
        this.setSequence(9);
    }

    /**
     * Uses the inherited sequenceCount, with 12 as the threshold.
     */
    public final boolean isAnimationDone() {
        if (this.sequenceCount >= 12) {
            return true;
        }
        return false;
    }

    public final void skillSwing() {
        this.setSequence(11);
    }

    /**
     * Maps each spare state to a pose. State 3 and any unlisted value leave the current sequence
     * as it is.
     */
    public final void updateAnimation() {
        switch (this.spare) {
            case 0: {
                this.idle();
                return;
            }
            case 9: {
                this.slowedPose();
                return;
            }
            case 10: {
                this.frozenPose();
                return;
            }
            case 12: {
                this.taunt();
                return;
            }
            case 11: {
                this.stunnedPose();
                return;
            }
            case 6: {
                this.flinch();
                return;
            }
            case 5: {
                this.walk();
                return;
            }
            case 4: {
                this.die();
                return;
            }
            // States 1 and 2 show the same pose and are the only ones that tick status timers.
            // Each call lowers every positive timer by one, and none goes below 0.
            case 2: {
                this.standReady();
                if (this.stunTimer > 0) {
                    --this.stunTimer;
                }
                if (this.slowTimer > 0) {
                    --this.slowTimer;
                }
                if (this.freezeTimer <= 0) return;
                --this.freezeTimer;
                return;
            }
            case 1: {
                this.standReady();
                if (this.stunTimer > 0) {
                    --this.stunTimer;
                }
                if (this.slowTimer > 0) {
                    --this.slowTimer;
                }
                if (this.freezeTimer <= 0) return;
                --this.freezeTimer;
                return;
            }
            case 3: {
                return;
            }
        }
    }

    /**
     * Starting any status clears the other two, so at most one timer is nonzero after each setter.
     */
    public final void setStunTimer(int stunTimer) {
        this.stunTimer = stunTimer;
        this.slowTimer = 0;
        this.freezeTimer = 0;
    }

    public final void setSlowTimer(int slowTimer) {
        this.slowTimer = slowTimer;
        this.freezeTimer = 0;
        this.stunTimer = 0;
    }

    public final void setFreezeTimer(int freezeTimer) {
        this.freezeTimer = freezeTimer;
        this.stunTimer = 0;
        this.slowTimer = 0;
    }
}
