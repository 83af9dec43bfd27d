/*
 * Data holder for one banner: a title, text, a jump URL and a file path, plus the page type it
 * belongs to and create and update stamps.
 */
package com.brarolix.entity;

public class Banner {
    private static final String TAG = Banner.class.getSimpleName();

    public String id;
    public String siteId;
    public String type;         //参照页面
    public String title;        //标题
    public String content;      //内容
    public String goUrl;        //跳转网址
    public String filepath;     //文件路径
    public long gmtCreate;
    public String creator;
    public long gmtUpdate;
    public String modifier;
}
