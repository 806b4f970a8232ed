/*
 * One full-text search hit: its score, a summary, the owning document, and the attachment id and
 * name when isAttachment is true.
 */
package com.ralsarex.toptea.worktogether.document;

public interface SearchResult
{
  public String getAttachmentID();

  public String getAttachmentName();

  public String getDocumentID();

  public String getDocumentTitle();

  public float getScore();

  public String getSummary();

  public boolean isAttachment();
}
