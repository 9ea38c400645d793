package com.taldarel.support;

public class TextAttachment {

	/**
	 * Title and content stay null until their setters are called.
	 */
	private String Title;
	private String Content;
	/**
	 * Starts at 0 until a caller assigns an id through setAttachmentId.
	 */
	private int attachmentId = 0;

	/**
	 * @return the title
	 */
	public String getTitle() {
		return Title;
	}

	/**
	 * @param Title the title to set
	 */
	public void setTitle(String Title) {
		this.Title = Title;
	}
	/**
	 * @param content the content to set
	 */
	public void setContent(String content) {
		this.Content = content;
	}

	/**
	 * @return the content
	 */
	public String getContent() {
		return Content;
	}

	/**
	 * @param attachmentId the attachmentId to set
	 */
	public void setAttachmentId(int attachmentId) {
		this.attachmentId = attachmentId;
	}

	/**
	 * @return the attachmentId
	 */
	public int getAttachmentId() {
		return attachmentId;
	}

}
