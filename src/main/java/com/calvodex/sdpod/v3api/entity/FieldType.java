package com.calvodex.sdpod.v3api.entity;

/** The types a field of conf/entities.json may name (in lower case). */
public enum FieldType {
	STRING, HTML, LONG, DOUBLE, BOOLEAN, DATETIME, TIME, REFERENCE, COUNT, JSON
}
