/*
 * Serializable record of one picture: its id, thumbnail and full paths, and whether it is
 * selected.
 */
package cn.solrafen.application.activity.photo.domain;

import java.io.Serializable;

public class ImageItem implements Serializable {

	private static final long serialVersionUID = -5910543203340677688L;
	public String imageId;
	public String thumbnailPath;
	public String imagePath;
	public boolean isSelected = false;
}
