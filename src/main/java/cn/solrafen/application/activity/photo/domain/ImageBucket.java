/*
 * Groups one album's images with its name, an image count and the items.
 */
package cn.solrafen.application.activity.photo.domain;

import java.util.List;

public class ImageBucket {
	public int count = 0;
	public String bucketName;
	public List<ImageItem> imageList;
}
