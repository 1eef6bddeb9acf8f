package com.talvovia.view;

/**
 * The kind of a formula element, as returned by BaseView.getViewType().
 */
public enum LayoutType {
	CURSOR,
	HORIZONTAL_LAYOUT,
	TEXT_VIEW,
	STRING_VIEW,
	BRACKET_VIEW,
	DIVIDE_LAYOUT,
	EXPONENT_LAYOUT,
	ROOT_LAYOUT,
	INTEGRAL_LAYOUT,
	MATRIX_LAYOUT,
	TRANSPOSE_VIEW,
	MEM_VIEW,
	REGRESSION_VARIABLE_VIEW
}
