/*
 * Holds the state for parsing an expression: two IntStack objects, each built with 20, for
 * operators and values, a string of operator characters, a nine-by-nine byte table, and the input
 * text with a read position and length.
 */
package unnamed;

public final class ExpressionParser
{
  public GameMain game;
  IntStack operatorStack = new IntStack(20);

  IntStack valueStack = new IntStack(20);
  final String operators = "><=&|!()#";
  final byte[][] precedenceTable = { { 62, 62, 62, 62, 62, 60, 60, 62, 62 }, { 62, 62, 62, 62, 62, 60, 60, 62, 62 }, { 60, 60, 62, 60, 60, 60, 60, 62, 62 }, { 60, 60, 62, 62, 62, 60, 60, 62, 62 }, { 60, 60, 62, 62, 62, 60, 60, 62, 62 }, { 62, 62, 62, 62, 62, 62, 60, 62, 62 }, { 60, 60, 60, 60, 60, 60, 60, 61, 69 }, { 62, 62, 62, 62, 62, 62, 69, 62, 62 }, { 60, 60, 60, 60, 60, 60, 60, 69, 61 } };
  String input;
  int position;
  int length;

  public ExpressionParser()
  {
  }

  public ExpressionParser(GameMain engine)
  {
    this.game = engine;
  }
}
