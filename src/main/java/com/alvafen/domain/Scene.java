/*
 * Represents a scene: an operable item holding a list of SceneMember entries, each pairing a live
 * operable item with the operations the scene applies to it. addMember and removeMember keep the
 * member list and each item's link back to this scene in step. copyScene deep-clones the members
 * but keeps their items shared. getChanges compares the scene with an earlier copy and builds add,
 * update and remove entries for members through PushChanges. The scene's own operation handler
 * supports only the POWER feature.
 */
package com.alvafen.domain;

import com.alvafen.app.changes.ChangesObservable;
import com.alvafen.domain.operation.OperationHandler;
import com.alvafen.domain.schedule.Schedule;
import com.alvafen.rest.PushChanges;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.annotations.Expose;
import com.rits.cloning.Cloner;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class Scene extends OperableItem {

    /**
     * Id the no-argument constructor passes to the id constructor.
     */
    private static final int NO_ID = -2;

    @Expose
    private Transition transition;
    @Expose
    private List<SceneMember> members = Lists.newArrayList();

    public Scene() {
        this(NO_ID);
    }

    /**
     * Null-safe; the empty feature set is ignored because the override below always builds a
     * POWER-only handler.
     */
    public static void setUpOperations(Scene scene) {
        if (scene != null) {
            scene.createOperationsHandler(Sets.<Product.Feature>newHashSet());
        }
    }

    /**
     * SceneMember equality compares operable items, so a second member for an item already in the
     * scene is ignored; otherwise the item is also told it belongs to this scene.
     */
    public void addMember(SceneMember mem) {
        if (!members.contains(mem)) {
            members.add(mem);
            mem.getOperableItem().addScene(this);
        }
    }

    public void addTransition(Transition transition) {
        this.transition = transition;
    }

    public Scene copyScene() {
        Scene copy = (Scene) copyOperableItem();

        // Replaces whatever list the copy came with, so the copy and this scene never share one
        // member list.
        copy.members = Lists.newArrayList();
        // The members' items stay the live ones: only the members and their operations are copied.
        Cloner cloner = new Cloner();
        cloner.dontCloneInstanceOf(OperableItem.class);
        for (SceneMember m : members) {
            copy.members.add(cloner.deepClone(m));
        }
        // Builds a fresh handler for the copy, bound to the copy through "this" in the override.
        copy.createOperationsHandler(Sets.<Product.Feature>newHashSet());
        return copy;
    }

    @Override
    protected void createOperationsHandler(Set<Product.Feature> features) {
        Set<Product.Feature> f = Sets.newHashSet();
        f.add(Product.Feature.POWER);
        operations = new OperationHandler(this, f, operationsState);
    }

    @Override
    public boolean isSceneable() {
        return true;
    }

    @Override
    public boolean isHardwareDescriptorable() {
        return false;
    }

    /**
     * Finds the stored member with the same operable item and gives it the caller's operation list
     * (the same list, not a copy); setOperations then recomputes that member's state map. Does
     * nothing if the item is not in the scene.
     */
    public void updateMember(SceneMember mem) {
        int index = members.indexOf(mem);
        if (index >= 0) members.get(index).setOperations(mem.getOperations());
    }

    @Override
    public Map<String, Object> getChanges(ChangesObservable original) {
        Map<String, Object> changes = super.getChanges(original);
        List<Map<String, Object>> membersChanges = Lists.newArrayList();
        if (original != null) {
            // The original must be a Scene, or this cast throws ClassCastException.
            Scene originalScene = (Scene) original;
            // Transition changes are written into the same map, and only when this scene has a
            // transition.
            if (getTransition() != null)
                getTransition().getChanges(((Scene) original).getTransition(), changes);
            {
                List<SceneMember> originalMembers = originalScene.getMembers();
                for (SceneMember m : members) {
                    if (originalMembers.contains(m)) {
                        // Members present in both scenes are reported only when their modified
                        // flag is set.
                        if (m.isModifiedState()) {
                            Map<String, Object> member = PushChanges.updateSceneMember(m, "update", membersChanges);
                            changes.put("members", member);
                        }
                    } else {
                        Map<String, Object> member = PushChanges.updateSceneMember(m, "add", membersChanges);
                        changes.put("members", member);
                    }
                }
                for (SceneMember m : originalMembers) {
                    if (!members.contains(m)) {
                        Map<String, Object> member = PushChanges.updateSceneMember(m, "remove", membersChanges);
                        changes.put("members", member);
                    }
                }
                if (membersChanges.size() > 0) {
                    // Replaces any single entry stored under "members" above with the whole list.
                    // Example: original [A, B], current [B, C] with B modified gives entries
                    // update B, add C, remove A.
                    changes.put("members", membersChanges);
                }
            }
        }
        return changes;
    }

    /**
     * Matches by identifier rather than equals and returns the first match, or null if there is
     * none.
     */
    public SceneMember getCurrentMember(OperableItem item) {
        for (SceneMember mem : members) {
            if (mem.getOperableItem().getIdentifier().equals(item.getIdentifier())) {
                return mem;
            }
        }
        return null;
    }

    /**
     * Matches a member whose item equals the given item, or a GROUP member that contains the item
     * as one of its devices; the first match in list order wins, and null means no match.
     */
    public SceneMember getMember(OperableItem item) {
        for (SceneMember mem : members) {
            if (mem.getOperableItem().equals(item)) {
                return mem;
            } else {
                if (Item.Tag.GROUP.equals(mem.getOperableItem().getTypeTag())) {
                    for (Device dev : ((Group) mem.getOperableItem()).getDevices()) {
                        if (item.equals(dev)) {
                            return mem;
                        }
                    }
                }
            }
        }
        return null;
    }

    public List<SceneMember> getMembers() {
        return members;
    }

    public List<OperableItem> getMembersItem() {
        return getMembersItem(false);
    }

    @Override
    public String getPictureID() {
        return pictureID;
    }

    public Transition getTransition() {
        return transition;
    }

    @Override
    protected String makeDefaultName() {
        return "Avi-on Scene";
    }

    @Override
    public Tag getTypeTag() {
        return Tag.SCENE;
    }

    @Override
    public boolean hasSchedule(Schedule schedule) {
        return super.hasSchedule(schedule);
    }

    @Override
    public Set<Device> physicalDevices() {
        Set<Device> devices = Sets.newHashSet();
        for (SceneMember m : getMembers()) {
            devices.addAll(m.getOperableItem().physicalDevices());
        }
        return devices;
    }

    @Override
    public boolean isScheduleable() {
        return true;
    }

    /**
     * Mirror of addMember: the item's link to this scene is removed only if the member was
     * present.
     */
    public void removeMember(SceneMember mem) {
        if (members.contains(mem)) {
            members.remove(mem);
            mem.getOperableItem().removeFromScene(this);
        }
    }

    /**
     * Replaces the list as a whole; unlike addMember and removeMember, it does not update the
     * items' links to this scene.
     */
    public void updateMembers(List<SceneMember> members) {
        this.members = members;
    }


    public Scene(long id) {
        super(id);
        createOperationsHandler(Sets.<Product.Feature>newHashSet());
    }

    /**
     * Lists.transform returns a lazy view, so the function runs on each access. With
     * overrideOperations true, every read or iteration applies the member's operations to the live
     * item again. Members with a null item yield null.
     */
    public List<OperableItem> getMembersItem(final boolean overrideOperations) {
        return Lists.transform(getMembers(),
                new Function<SceneMember, OperableItem>() {
                    @Override
                    public OperableItem apply(SceneMember input) {
                        OperableItem operableItem = input.getOperableItem();
                        if (overrideOperations && operableItem != null) {
                            operableItem.overrideOperations(input.getOperations());
                        }
                        return operableItem;
                    }
                }
        );
    }

    @Override
    public boolean usesSchedulesV2() {
        return true;
    }
}
