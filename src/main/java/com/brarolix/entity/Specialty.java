/*
 * Models one specialty node that can be Java-serialized, with an optional child list for building
 * a tree. sort builds a single level: items whose parentId is "0000" become roots, and any item
 * whose parentId equals a root's id is appended to that root's children. equals and hashCode both
 * use id and parentId, so the same id under two parents counts as two nodes.
 */
package com.brarolix.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Specialty implements Serializable {

    public String siteId;
    public String srcDevice;
    public String tokenId;

    public String id;

    public String orderIndex;

    public String code;

    public String name;

    public String feeRadio;

    public String status;

    public String parentId;

    public String abilitys;

    public String attitudes;

    public String phone;

    public String subject;

    public String subSpecialties;

    public String gradingCharge;

    public String synTime;

    public String synStatus;


    public List<Specialty> child;

    public boolean isSubject;

    public boolean synchronizeable;

    /**
     * The child list is created on the first add, so a node that never gets a child keeps child as
     * null.
     */
    public void addChild(Specialty item) {
        if (null == child) {
            child = new ArrayList<>();
        }

        child.add(item);
    }

    /**
     * 专业树
     */
    public static List<Specialty> sort(List<Specialty> list) {
        List<Specialty> result = new ArrayList<>();
        Map<String, Specialty> map = new HashMap<>();

        for (int i = 0; i < list.size(); i++) {
            Specialty item = list.get(i);

            // Roots keep the order they had in the input list.
            if (item.parentId.equals("0000")) {
                result.add(item);
            }
        }

        for (int i = 0; i < list.size(); i++) {
            Specialty item = list.get(i);

            // Only direct children of roots are attached: for [A id 1 parent "0000", B id 2 parent
            // 1, C id 3 parent 2], the result is [A] with A.child = [B], and C is attached to no
            // node.
            for (Specialty temp : result) {
                if (item.parentId.equals(temp.id)) {
                    // Children are added to the input objects themselves, so the returned roots
                    // are the caller's instances.
                    temp.addChild(item);
                }
            }
        }

        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (o == null || getClass() != o.getClass()) return false;

            Specialty specialty = (Specialty) o;

            if (id != null ? !id.equals(specialty.id) : specialty.id != null) return false;
            return !(parentId != null ? !parentId.equals(specialty.parentId) : specialty.parentId != null);

        }
        return true;
    }

    @Override
    public int hashCode() {
        // Yields 31 * hash(id) + hash(parentId), with null counted as 0, matching the two fields
        // equals compares.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (parentId != null ? parentId.hashCode() : 0);
        return result;
    }
}
