8wolf,1
5100
N1
O3
P1
E
