package com.melnodor.sb.expr;

public class RuntimeExpr {
}
