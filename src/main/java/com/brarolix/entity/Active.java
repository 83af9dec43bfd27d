package com.brarolix.entity;

/**
 * 行业活动
 */
public class Active {
}
