// Replaces the athena analytics SDK's app-id record (not to be had): the type the report data
// (app/report/ReportInfo) lists; no member of it is called.
package com.transsion.athena.data;

public class AppIdData {
}
