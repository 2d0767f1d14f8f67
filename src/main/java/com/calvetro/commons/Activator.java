package com.calvetro.commons;

import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * The client's shared images: the field decorations of the job forms. Error and warning are
 * JFace's field decoration images; file and folder are the workbench's shared images, or a blank
 * placeholder when no workbench runs.
 */
public class Activator {

	public static final Image ERROR = FieldDecorationRegistry.getDefault()
			.getFieldDecoration(FieldDecorationRegistry.DEC_ERROR).getImage();

	public static final Image WARNNING_YELLOW = FieldDecorationRegistry.getDefault()
			.getFieldDecoration(FieldDecorationRegistry.DEC_WARNING).getImage();

	public static final Image FILE = sharedImage(ISharedImages.IMG_OBJ_FILE);

	public static final Image FOLDER = sharedImage(ISharedImages.IMG_OBJ_FOLDER);

	private static Image sharedImage(String name) {
		if (PlatformUI.isWorkbenchRunning()) {
			return PlatformUI.getWorkbench().getSharedImages().getImage(name);
		}
		return new Image(Display.getDefault(), 16, 16);
	}
}
