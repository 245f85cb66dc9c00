/*
 * An empty marker type, which the guide dialog setters return.
 */
package com.transsion.widgetPerGuide.perguide

interface PerGuideBuilder
