// Stand-in for the host platform: the condition a filter grid saves, in the stand-in's own plain JSON
// form: a list of rows, each [field name, compare type, value], e.g. [["status","=","C"]].
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition extends ArrayList<List<Object>> {
}
