/*
 * Holds one attachment's id, name, size and content type, plus the upload stream it was built
 * from. The file on disk is found by joining DocumentManagerImpl.formalRepository, a separator,
 * the id, a dot and the name, so open and destory need both id and name set. Equality and hash
 * code go by id alone, and clone copies the four fields but not the stream.
 */
package com.ralsarex.toptea.worktogether.document.impl;

import com.ralsarex.toptea.worktogether.document.Attachment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

public class AttachmentEntity implements Attachment, Cloneable {
	private String id;
	private String name;
	private long size;
	private String contentType;

	/**
	 * Set only by the four-argument constructor and read within the package through
	 * getInputStream; clone does not carry it over.
	 */
	private InputStream in;
	public AttachmentEntity() {

	}

	public AttachmentEntity(String name, long size, String contentType, InputStream  in) {
		this.name = name;
		this.size = size;
		this.contentType = contentType;
        this.in = in;
	}

	InputStream getInputStream(){
		return in;
	}


	/**
	 * Returns null rather than throwing when no file exists at the derived path, so callers must
	 * check the result.
	 */
	public InputStream open() throws IOException {
		File file=new File(getAttachmentPath());
		if(file.exists())
			return new FileInputStream(file);
		else
			return null;
	}

	public Reader read() throws IOException {
		return null;
	}

	public long getSize() {
		return size;
	}

	public String getContentType() {
		return contentType;
	}

	public String getName() {
		return name;
	}


	/**
	 * When the file is absent nothing happens, and the boolean result of delete is ignored.
	 */
	public void destory() {
		// NB: 需要清除磁盘上的文件。
		File file=new File(getAttachmentPath());
		if(file.exists())
			file.delete();
	}



	public String getId() {
		return id;
	}
	public void setContentType(String s){
		this.contentType=s;
	}
	public void setId(String s){
		this.id=s;
	}
	public void setName(String s){
		this.name=s;
	}
	public void setSize(long s){
		this.size=s;
	}
	public String toString(){
		StringBuffer buffer=new StringBuffer();

		buffer.append("[AttachmentEntity:");
		buffer.append(" id: ");
		buffer.append(this.id);
		buffer.append(" name: ");
		buffer.append(this.name);
		buffer.append(" size: ");
		buffer.append(this.size);
		buffer.append(" contentType: ");
		buffer.append(this.contentType);
		buffer.append("]");

		return buffer.toString();
	}
	/**
	 * Object的clone函数为浅层拷贝，而此函数为其克隆拷贝 返回实例的复制
	 */
	public Object clone() {
		AttachmentEntity inst=new AttachmentEntity();
		inst.id=this.id==null?null:new String(this.id);
		inst.name=this.name==null?null:new String(this.name);
		inst.size=this.size;
		inst.contentType=this.contentType==null?null:new String(this.contentType);
		return inst;
	}

    /**
     * Only ids are compared; when the other entity's id is null, the result is false.
     */
    public boolean equals(Object object) {
        if (object instanceof AttachmentEntity) {
            java.lang.String id = ((AttachmentEntity)object).getId();
            if (id!=null)
              return id.equals(this.id);
        }
        return false;
    }

    public int hashCode() {
        return id==null?0:id.hashCode();
    }

	/**
	 * For example, id 42 and name a.txt give formalRepository, then the separator, then 42.a.txt.
	 */
	String getAttachmentPath(){
		StringBuffer sb =new StringBuffer(DocumentManagerImpl.formalRepository);
		sb.append(File.separator).append(getId()).append(".").append(getName());
		return sb.toString();
	}

}
