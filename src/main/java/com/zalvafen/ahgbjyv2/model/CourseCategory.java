/*
 * A node in a category tree. Each category has an id, a name and its own list of child categories,
 * which can nest to any depth.
 */
package com.zalvafen.ahgbjyv2.model;

import java.util.List;

//课程分类
public class CourseCategory {

    private String id;

    private String name;

    /**
     * The field has no default, so a category with no children may hold null instead of an empty
     * list.
     */
    private List<CourseCategory> categoryList;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<CourseCategory> getCategoryList() {
        return categoryList;
    }

    public void setCategoryList(List<CourseCategory> categoryList) {
        this.categoryList = categoryList;
    }
}
