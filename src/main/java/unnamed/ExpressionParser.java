package unnamed;

public final class ExpressionParser
{
  public ScriptEngine game;
  IntStack operandStack = new IntStack(20);

  IntStack operatorStack = new IntStack(20);
  final String operators = new String("><=&|!()#");
  final byte[][] precedenceTable = { { 62, 62, 62, 62, 62, 60, 60, 62, 62 }, { 62, 62, 62, 62, 62, 60, 60, 62, 62 }, { 60, 60, 62, 60, 60, 60, 60, 62, 62 }, { 60, 60, 62, 62, 62, 60, 60, 62, 62 }, { 60, 60, 62, 62, 62, 60, 60, 62, 62 }, { 62, 62, 62, 62, 62, 62, 60, 62, 62 }, { 60, 60, 60, 60, 60, 60, 60, 61, 69 }, { 62, 62, 62, 62, 62, 62, 69, 62, 62 }, { 60, 60, 60, 60, 60, 60, 60, 69, 61 } };
  String input;
  int position;
  int length;

  public ExpressionParser()
  {
  }

  public ExpressionParser(ScriptEngine engine)
  {
    this.game = engine;
  }
}
