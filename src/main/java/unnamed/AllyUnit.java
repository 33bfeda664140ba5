package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A hero's battle sprite. HP and the other stats stay in BattleState.combatants; this only
 * animates. spare holds the battle state: 0 idle, 1 attack, 2 skill, 4 dead, 5 no damage, 6 hit,
 * 13 weak, 14 item. Sequences 0..14 of the .actor file follow those numbers; 3 is the move pose
 * and 7 the strike.
 */
public final class AllyUnit
extends Sprite2 {

    public AllyUnit(String res, Image img) {
        super(res, img);
    }

    /**
     * Picks the sequence for the current state.
     */
    public final void updateAnimation() {
        // spare is used directly as the sequence index, so it must name a sequence that exists in
        // the .actor file.
        this.setSequence(this.spare);
    }

    /**
     * Ready pose that opens an action and follows the strike.
     */
    public final void standReady() {
        this.setSequence(1);
    }

    public final void movePose() {
        this.setSequence(3);
    }

    public final void swing() {
        this.setSequence(7);
    }

    public final void takeHit() {
        this.setSequence(6);
    }

    public final void shrugOff() {
        this.setSequence(5);
    }

    public final void rest() {
        this.setSequence(0);
    }

    /**
     * The fixed poses below leave spare unchanged, so this returns to the pose of the current
     * state.
     */
    public final void refreshPose() {
        this.updateAnimation();
    }

    /**
     * Called every tick while dead, so a playing death sequence is left alone.
     */
    public final void die() {
        if (this.currentSequence != 4) {
            this.setSequence(4);
        }
    }

    public final void showLowHealth() {
        // Unlike the other poses, this changes spare, so later updateAnimation and refreshPose
        // calls keep the weak pose.
        this.spare = 13;
        this.updateAnimation();
    }

    /**
     * Pose at the start of the power strike; the heroes keep the one they have.
     */
    public final void powerStrikePose() {
    }
}
